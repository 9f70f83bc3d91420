/*
 * Records a run at (x, y) starting at offset with the given size, caches offset + size as extent,
 * and can link to another run through next.
 */
package unnamed;

final class Span {

    int offset;

    int size;

    int extent;
    int x;
    int y;

    Span next;

    public Span(TileMap tileMap, int x, int y, int offset, int size) {
        this.x = x;
        this.y = y;
        this.offset = offset;
        this.size = size;
        this.extent = this.offset + this.size;
    }
}
