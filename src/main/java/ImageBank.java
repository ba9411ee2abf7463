import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// A resource pack: entries one after another, each a length then its bytes; an image entry is a PNG
public final class ImageBank
{
    private char name;
    private int keep;
    private DataInputStream stream;
    private Image[] images;

    // count images are asked for by getImage; the first keep of them are read now and stay loaded
    public ImageBank(char name, int count, int keep) throws IOException
    {
        this.name = name;
        this.keep = keep;
        // The resource is named by the single char, at the root of the jar.
        this.stream = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
        this.images = new Image[count];

        for (int i = 0; i < keep; ++i)
        {
            this.images[i] = this.readImage();
        }
    }

    public final int readLength() throws IOException
    {
        return this.stream.readInt();
    }

    public final DataInputStream getStream()
    {
        return this.stream;
    }

    private byte[] readEntry() throws IOException
    {
        // DataInputStream.readInt reads a 4-byte big-endian length.
        byte[] data = new byte[this.readLength()];
        this.stream.readFully(data);
        return data;
    }

    public final Image readImage() throws IOException
    {
        byte[] data = this.readEntry();
        return Image.createImage(data, 0, data.length);
    }

    /**
     * The entry is copied into memory, so reading it can't run on into the next entry.
     */
    public final DataInputStream nextData() throws IOException
    {
        return new DataInputStream(new ByteArrayInputStream(this.readEntry()));
    }

    // an image past keep is read from the pack when first asked for, and again after clear()
    public final Image getImage(int index)
    {
        if (this.images[index] == null)
        {
            try
            {
                // A second stream over the same resource skips index entries; the bank's own
                // stream keeps its place.
                ImageBank bank = new ImageBank(this.name, 0, 0);

                for (int i = 0; i < index; ++i)
                {
                    bank.readEntry();
                }

                this.images[index] = bank.readImage();
                bank.close();
            }
            catch (IOException e)
            {
                // On a read failure the slot stays null and null is returned; the next call tries
                // again.
                ;
            }
        }

        return this.images[index];
    }

    public final void clear()
    {
        // Images below keep are never cleared.
        for (int i = this.keep; i < this.images.length; ++i)
        {
            this.images[i] = null;
        }
    }

    public final void close() throws IOException
    {
        this.stream.close();
    }
}
