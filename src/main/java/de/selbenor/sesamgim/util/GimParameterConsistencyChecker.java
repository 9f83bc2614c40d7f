package de.selbenor.sesamgim.util;

/**
 * Implemented by components that check whether parameter settings are consistent.
 */
public interface GimParameterConsistencyChecker {
    /**
     * This method checks the parameter setting consistency.
     */
    public void checkParameterSettingConsistency();
}
