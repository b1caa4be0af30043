package com.mivorio.dev396765.app392115;

/**
 * How the screens play tracks.
 */
enum PlayerType {
    /**
     * This is the only constant, so a PlayerType field holds either STREAM or null.
     */
    STREAM
}
