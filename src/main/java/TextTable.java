/*
 * Reads every line from the stream in the constructor, then hands lines out by index.
 */
import java.io.DataInputStream;
import java.io.IOException;

// The help text: a line count, then the lines
public final class TextTable
{
    int count;
    private String[] lines;

    public TextTable(DataInputStream stream) throws IOException
    {
        // An unsigned short allows 0 to 65535 lines; zero leaves the table empty.
        this.count = stream.readUnsignedShort();
        this.lines = new String[this.count];

        for (int i = 0; i < this.count; ++i)
        {
            this.lines[i] = stream.readUTF();
        }
    }

    public final String getLine(int index)
    {
        // An index outside 0 to count-1 throws ArrayIndexOutOfBoundsException.
        return this.lines[index];
    }
}
