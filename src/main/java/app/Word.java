/*
 * Holds a 16-bit value as a low and a high Byte8 and moves between that pair and a plain int:
 * setValue splits an int into the two bytes, getValue joins them back, and the hex, text and
 * ordering methods all work from the joined value.
 */
package app;

public final class Word implements Comparable {

    private Byte8 low;
    private Byte8 high;

    public Word() {
        this(0);
    }

    public Word(int value) {
        setValue(value);
    }

    private Word(int low, int high) {
        this.low = new Byte8(low);
        this.high = new Byte8(high);
    }

    public Word(Byte8 low, Byte8 high) {
        this(low.getValue(), high.getValue());
    }

    public final void setValue(int value) {
        // Only the low 16 bits of the int are kept; for example, 0x12345 gives low 0x45 and high
        // 0x23, and -1 gives 0xFF for both.
        low = new Byte8(value & 0xFF);
        high = new Byte8((value >> 8) & 0xFF);
    }

    public final void set(Word o) {
        setBytes(o.low, o.high);
    }

    public final void setBytes(Byte8 low, Byte8 high) {
        this.low = new Byte8(low);
        this.high = new Byte8(high);
    }

    public final void clear() {
        low.clear();
        high.clear();
    }

    public final int getValue() {
        return (high.getValue() << 8) | low.getValue();
    }

    public final Byte8 getLow() {
        return low;
    }

    public final Byte8 getHigh() {
        return high;
    }

    public final String toHex() {
        StringBuilder hex = new StringBuilder(Integer.toHexString(getValue()));
        // Pads to at least four digits, so the value 10 becomes "000A".
        while (hex.length() < 4) {
            hex.insert(0, '0');
        }
        return hex.toString().toUpperCase();
    }

    public final String toHexString() {
        return toHex();
    }

    @Override
    public final String toString() {
        return String.format("%d (Hex: %s)", getValue(), toHex());
    }

    @Override
    public final int compareTo(Object o) {
        // The raw Comparable means the argument is cast, so passing a non-Word throws
        // ClassCastException.
        Word other = (Word) o;
        return Integer.compare(this.getValue(), other.getValue());
    }
}
