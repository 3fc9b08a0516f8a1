/*
 * STREAM is the only constant, with ordinal 0.
 */
package com.mivorio.dev614087.app1006563;

/**
 * How tracks are played; the PLAYER_TYPE extra 0 is STREAM.
 */
public enum PlayerType {
    STREAM
}
