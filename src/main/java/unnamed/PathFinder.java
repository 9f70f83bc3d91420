/*
 * Builds a path across a grid of byte weights by greedy steps: from the current cell it moves to
 * the orthogonal neighbour with the highest value and recurses until it stands on the destination.
 * Each call appends its own cell after the recursive call returns, so the returned Vector runs
 * from the destination back to the start. The width and height given to the constructor bound the
 * neighbour lookups.
 */
package unnamed;

import java.util.Vector;

/** 寻径器。 */
public final class PathFinder
{
    /**
     * cents is indexed [row][column], that is cents[y][x], and each element of the result is a
     * two-byte array {x, y}.
     */
    public final Vector findPath(final byte[][] cents,
            final byte destx, final byte desty,
            byte fromx, byte fromy)
    {
        final byte[] cp = new byte[] { fromx, fromy };
        if (destx == fromx && desty == fromy)
        {
            // 递归到此结束
            final Vector fin;
            (fin = new Vector()).addElement(cp);
            return fin;
        }

        // Neighbours that lie outside the grid keep the value 0.
        byte west, north, east, south;
        west = north = east = south = 0;
        if (fromy > 0)
            // can go north
            north = cents[fromy - 1][fromx];
        if (fromy < height - 1)
            // can go south
            south = cents[fromy + 1][fromx];
        if (fromx > 0)
            // can go west
            west = cents[fromy][fromx - 1];
        if (fromx < width - 1)
            // can go east
            east = cents[fromy][fromx + 1];

        // choose one
        Vector vex;
        final int best = Math.max(west > east ? west : east,
                north > south ? north : south);
        // Ties resolve in the order north, south, west, east: with north 5, south 2, west 5 and
        // east 1 the best is 5, and the step goes north.
        if (best == north)
        {
            // go north
            fromy--;
            vex = findPath(cents, destx, desty, fromx, fromy);
        }
        else if (best == south)
        {
            // go south
            fromy++;
            vex = findPath(cents, destx, desty, fromx, fromy);
        }
        else if (best == west)
        {
            // go west
            fromx--;
            vex = findPath(cents, destx, desty, fromx, fromy);
        }
        else
        {
            // go east
            fromx++;
            vex = findPath(cents, destx, desty, fromx, fromy);
        }

        vex.addElement(cp);
        return vex;
    }

    public PathFinder(final byte w, final byte h, final Game st)
    {
        width = w;
        height = h;
    }

    private byte    width, height;
}
