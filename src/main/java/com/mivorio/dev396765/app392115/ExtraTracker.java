/*
 * Keeps one instance, created when SingletonHolder is first loaded.
 */
package com.mivorio.dev396765.app392115;

final class ExtraTracker {

    private ExtraTracker() {}

    static final class SingletonHolder {
        static final ExtraTracker instance = new ExtraTracker();
    }
}
