/*
 * Extends LevelInfo with a maximum level and a bonus for each level position.
 */
package app.levels;

public interface LevelLimits extends LevelInfo {
   int getMaxLevel();

   int getBonusAt(int levelAtPosition);
}
