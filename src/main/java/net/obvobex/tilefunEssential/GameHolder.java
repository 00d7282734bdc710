package net.obvobex.tilefunEssential;

/**
 * Holds a reference to the Game.
 */
final class GameHolder {
	/**
	 * Final, so the holder always refers to the Game it was built with.
	 */
	final Game game;
	GameHolder(Game game) {
		this.game = game;
	}
}
