/*
 * Rectangle item with derived right and bottom edges, an index, and an empty layers list. The
 * constructor first resets every field and then assigns the arguments, so children stays null,
 * type is "regular" and title is empty.
 */
package app.model;

public class Region extends Item {
    public AttributeList<Container> children;
    public int bottom;
    public int height;
    public int index;
    public int left;
    public AttributeList layers;
    public int right;
    public int top;
    public String title;
    public String type;
    public int width;

    public Region(int id, int left, int top, int width, int height, int index) {
        super(id);
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
        this.width = 0;
        this.height = 0;
        this.index = 0;
        this.type = "regular";
        this.title = "";
        this.children = null;
        this.layers = null;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // Example: left 10 and width 30 give right 40; top 5 and height 20 give bottom 25.
        this.right = this.left + this.width;
        this.bottom = this.top + this.height;
        this.layers = new AttributeList();
        this.index = index;
    }

    /**
     * Prints left, top, size, index, type and title; right and bottom are left out.
     */
    @Override
    public String toString() {
        return String.format("x=%d y=%d w=%d h=%d index=%d type=%s title=%s", this.left, this.top, this.width, this.height, this.index, this.type, this.title);
    }
}
