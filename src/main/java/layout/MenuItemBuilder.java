/*
 * Fluent holder for a menu item's text and size. Each setter returns the same builder so calls can
 * chain, the getters read the values back, and width and height stay -1 until set.
 */
package layout;

public class MenuItemBuilder {
    private String text;
    private int width = -1;
    private int height = -1;

    public String getText() {
        return text;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public MenuItemBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public MenuItemBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public MenuItemBuilder setHeight(int height) {
        this.height = height;
        return this;
    }
}
