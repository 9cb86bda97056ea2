/**
 * Source text that the classSource test expects getClassSrc to read back verbatim from the class
 * path.
 */
class Hello {}
