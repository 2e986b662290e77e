package com.cyleVan;

/**
 * How remote tracks are played: streamed while they play, or downloaded first and played from
 * the file.
 */
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}
