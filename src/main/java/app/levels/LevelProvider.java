/*
 * A Level that gives its current level and the cost at a given level.
 */
package app.levels;

import app.model.Level;

public interface LevelProvider extends Level {
   int getLevel();

   int getLevelCost(int atLevel);
}
