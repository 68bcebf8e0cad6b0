/*
 * Checked exception with no message or cause of its own.
 */
package app.game;

public class MusicException extends Exception {
   public MusicException() {
   }
}
