package com.solsatra.android.GAND.GloftFAIP;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Path search over GameController's grid for Actor.pathTo: A* in 8 directions, around the cells
 * that GameController.isCellBlocked reports for passMask. A diagonal step is taken only when both
 * cells beside it are open. path holds flat cell indices (cy * gridWidth + cx) from the target
 * (index 0) back to the start (the last index), the order in which Actor walks it from the end.
 */
public class PathFinder
{
	private static final int[] DX = {0, 0, -1, 1, -1, 1, -1, 1};
	private static final int[] DY = {-1, 1, 0, 0, -1, -1, 1, 1};

	public int passMask;
	/** The path found last, or null when the target could not be reached. */
	public short[] path;
	private int length;

	/** dir, the direction from the start toward the target, is not needed by the search. */
	public void findPath(int fromCx, int fromCy, int dir, int toCx, int toCy)
	{
		int w = GameController.gridWidth;
		path = null;
		length = 0;
		if (GameController.isCellBlocked(toCx, toCy, passMask))
		{
			return;
		}
		int goal = toCy * w + toCx;
		int[] cost = new int[w * GameController.gridHeight];
		int[] previous = new int[cost.length];
		Arrays.fill(cost, Integer.MAX_VALUE);
		cost[fromCy * w + fromCx] = 0;
		previous[fromCy * w + fromCx] = -1;
		PriorityQueue<int[]> open = new PriorityQueue<int[]>(16, (a, b) -> a[0] - b[0]);
		open.add(new int[] {0, fromCy * w + fromCx});
		while (!open.isEmpty())
		{
			int[] next = open.poll();
			int cell = next[1];
			if (cell == goal)
			{
				break;
			}
			if (next[0] > cost[cell] + estimate(cell % w, cell / w, toCx, toCy))
			{
				continue;
			}
			for (int d = 0; d < 8; d++)
			{
				int x = cell % w + DX[d], y = cell / w + DY[d];
				if (GameController.isCellBlocked(x, y, passMask) || d >= 4 && (GameController.isCellBlocked(x, cell / w, passMask) || GameController.isCellBlocked(cell % w, y, passMask)))
				{
					continue;
				}
				int c = cost[cell] + (d >= 4 ? 14 : 10);
				if (c < cost[y * w + x])
				{
					cost[y * w + x] = c;
					previous[y * w + x] = cell;
					open.add(new int[] {c + estimate(x, y, toCx, toCy), y * w + x});
				}
			}
		}
		if (cost[goal] == Integer.MAX_VALUE)
		{
			return;
		}
		for (int cell = goal; cell != -1; cell = previous[cell])
		{
			length++;
		}
		path = new short[length];
		for (int cell = goal, i = 0; cell != -1; cell = previous[cell])
		{
			path[i++] = (short) cell;
		}
	}

	/** The number of cells in the path, start and target included; 0 without a path. */
	public int getPathLength()
	{
		return length;
	}

	private static int estimate(int x, int y, int toX, int toY)
	{
		int dx = Math.abs(toX - x), dy = Math.abs(toY - y);
		return 10 * Math.max(dx, dy) + 4 * Math.min(dx, dy);
	}
}
