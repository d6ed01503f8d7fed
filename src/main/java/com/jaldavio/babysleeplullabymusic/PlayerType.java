/*
 * The only player type, so every caller of getPlayerType gets STREAM.
 */
package com.jaldavio.babysleeplullabymusic;

public enum PlayerType {
	STREAM
}
