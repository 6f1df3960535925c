/*
 * Sets each added Frame's sequence to its position, then appends it.
 */
package app.model;

public class SequencedList extends TypedList {
    @Override
    public void addValue(Object value) {
        Frame frame = (Frame) value;
        frame.sequence = this.values.size();
        this.values.add(frame);
    }
}
