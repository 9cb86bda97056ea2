package com.obvelor.lisaint;

/**
 * A recorded transaction as the console shows it
 */
public class Integrator {
    private final CompInfo curTrans;

    public Integrator(CompInfo curTrans) {
        this.curTrans = curTrans;
    }

    /**
     * @return The root component of the transaction
     */
    public CompInfo getCurTrans() {
        return curTrans;
    }
}
