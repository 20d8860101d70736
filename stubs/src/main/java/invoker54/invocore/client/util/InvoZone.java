// Stand-in for InvoCore: only the members this mod calls.
package invoker54.invocore.client.util;

public class InvoZone {
    private float x0;
    private float y0;
    private float width;
    private float height;

    public InvoZone(float x0, float y0, float width, float height) {
        this.x0 = x0;
        this.y0 = y0;
        this.width = width;
        this.height = height;
    }

    public InvoZone setWidth(float width) {
        this.width = width;
        return this;
    }

    public InvoZone setHeight(float height) {
        this.height = height;
        return this;
    }

    public InvoZone centerX(float x) {
        x0 = x - width / 2;
        return this;
    }

    public InvoZone centerY(float y) {
        y0 = y - height / 2;
        return this;
    }

    public float middleX() {
        return x0 + width / 2;
    }

    public float middleY() {
        return y0 + height / 2;
    }

    public InvoZone copy() {
        return new InvoZone(x0, y0, width, height);
    }

    public InvoZone inflate(float dx, float dy) {
        x0 -= dx;
        y0 -= dy;
        width += dx * 2;
        height += dy * 2;
        return this;
    }
}
