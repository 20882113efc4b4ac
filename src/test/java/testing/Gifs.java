package testing;

import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Writes test GIFs with javax.imageio. */
public final class Gifs {
    private Gifs() {
    }

    /** One frame: palette indices on a palette of 0xRRGGBB colours, at (left, top). */
    public static final class Frame {
        final int width;
        final int height;
        final int[] indices;
        final int[] palette;
        int left;
        int top;
        String disposal = "none";
        int transparent = -1;
        boolean interlaced;
        boolean extensions;

        public Frame(int width, int height, int[] palette, int... indices) {
            this.width = width;
            this.height = height;
            this.palette = palette;
            this.indices = indices.length == 1 ? filled(width * height, indices[0]) : indices;
        }

        public Frame at(int left, int top) {
            this.left = left;
            this.top = top;
            return this;
        }

        /** none, doNotDispose, restoreToBackgroundColor or restoreToPrevious. */
        public Frame disposal(String disposal) {
            this.disposal = disposal;
            return this;
        }

        public Frame transparent(int index) {
            transparent = index;
            return this;
        }

        public Frame interlaced() {
            interlaced = true;
            return this;
        }

        /** Puts a plain text, an application and a comment extension before the frame. */
        public Frame withExtensions() {
            extensions = true;
            return this;
        }
    }

    public static int[] filled(int count, int value) {
        int[] values = new int[count];
        java.util.Arrays.fill(values, value);
        return values;
    }

    /** A GIF with a logical screen of width x height; the first frame's palette is the global one. */
    public static byte[] gif(int width, int height, Frame... frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            IIOMetadata stream = writer.getDefaultStreamMetadata(null);
            IIOMetadataNode streamRoot = (IIOMetadataNode) stream.getAsTree(stream.getNativeMetadataFormatName());
            IIOMetadataNode screen = child(streamRoot, "LogicalScreenDescriptor");
            screen.setAttribute("logicalScreenWidth", String.valueOf(width));
            screen.setAttribute("logicalScreenHeight", String.valueOf(height));
            stream.setFromTree(stream.getNativeMetadataFormatName(), streamRoot);
            writer.prepareWriteSequence(stream);
            for (Frame frame : frames) {
                BufferedImage image = image(frame);
                IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode descriptor = child(root, "ImageDescriptor");
                descriptor.setAttribute("imageLeftPosition", String.valueOf(frame.left));
                descriptor.setAttribute("imageTopPosition", String.valueOf(frame.top));
                descriptor.setAttribute("interlaceFlag", String.valueOf(frame.interlaced));
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", frame.disposal);
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", String.valueOf(frame.transparent >= 0));
                control.setAttribute("transparentColorIndex", String.valueOf(Math.max(frame.transparent, 0)));
                control.setAttribute("delayTime", "10");
                if (frame.extensions) {
                    IIOMetadataNode text = child(root, "PlainTextExtension");
                    for (String name : new String[]{"textGridLeft", "textGridTop", "textGridWidth", "textGridHeight",
                            "characterCellWidth", "characterCellHeight", "textForegroundColor", "textBackgroundColor"}) {
                        text.setAttribute(name, "1");
                    }
                    text.setAttribute("text", "plain text");
                    IIOMetadataNode application = new IIOMetadataNode("ApplicationExtension");
                    application.setAttribute("applicationID", "NETSCAPE");
                    application.setAttribute("authenticationCode", "2.0");
                    application.setUserObject(new byte[]{1, 0, 0});
                    child(root, "ApplicationExtensions").appendChild(application);
                    IIOMetadataNode comment = new IIOMetadataNode("CommentExtension");
                    comment.setAttribute("value", "a comment of some length");
                    child(root, "CommentExtensions").appendChild(comment);
                }
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    /** A copy of the GIF whose given frame has an LZW code size no decoder accepts. */
    public static byte[] breakFrame(byte[] gif, int frame) {
        byte[] broken = gif.clone();
        broken[codeSizeAt(gif, frame)] = 9;
        return broken;
    }

    /** The GIF cut off after the given frame's LZW code size, as a download that stopped. */
    public static byte[] cutInFrame(byte[] gif, int frame) {
        return java.util.Arrays.copyOf(gif, codeSizeAt(gif, frame) + 1);
    }

    private static int codeSizeAt(byte[] gif, int frame) {
        int at = 13 + ((gif[10] & 0x80) != 0 ? 3 * (2 << (gif[10] & 7)) : 0);
        for (int index = 0; ; ) {
            if (gif[at] == 0x21) {
                at = skipSubBlocks(gif, at + 2);
            } else {
                int flags = gif[at + 9];
                at += 10 + ((flags & 0x80) != 0 ? 3 * (2 << (flags & 7)) : 0);
                if (index++ == frame) {
                    return at;
                }
                at = skipSubBlocks(gif, at + 1);
            }
        }
    }

    private static int skipSubBlocks(byte[] gif, int at) {
        while (gif[at] != 0) {
            at += (gif[at] & 0xFF) + 1;
        }
        return at + 1;
    }

    private static BufferedImage image(Frame frame) {
        int size = frame.palette.length;
        byte[] r = new byte[size], g = new byte[size], b = new byte[size];
        for (int i = 0; i < size; i++) {
            r[i] = (byte) (frame.palette[i] >> 16);
            g[i] = (byte) (frame.palette[i] >> 8);
            b[i] = (byte) frame.palette[i];
        }
        int bits = 1;
        while ((1 << bits) < size) {
            bits++;
        }
        BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(bits, size, r, g, b));
        image.getRaster().setPixels(0, 0, frame.width, frame.height, frame.indices);
        return image;
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) {
                return (IIOMetadataNode) node;
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
