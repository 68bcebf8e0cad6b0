/*
 * Background reader that pulls bytes from an InputStream and appends each message as a byte[] to a
 * shared Vector, locking on the Vector. In framed mode it reads a big-endian 16-bit length
 * followed by that many bytes, growing buffer with each chunk; otherwise each chunk is queued as
 * read. It stops at end of stream. On a read exception it flags owner and errorTarget, unless the
 * owner has asked to disconnect. It sleeps 300 ms after each message.
 */
package com.solsatra.android.GAND.GloftFAIP;

import java.io.InputStream;
import java.util.Vector;

class StreamReader extends Thread
{
    private final StreamConnectionThread owner;
    private InputStream          stream;
    public String                name;
    boolean                      running;
    private Vector               queue;
    private byte[]               chunk;
    private int                  len;
    private byte[]               buffer;
    private int                  readPos;
    private boolean              framed;
    private StreamConnectionThread errorTarget;

    public StreamReader( StreamConnectionThread parent, InputStream inputStream, Vector messageQueue,
                         boolean framed, StreamConnectionThread errorTarget )
    {
        owner = parent;
        stream = inputStream;
        queue = messageQueue;
        chunk = new byte[2048];
        this.framed = framed;
        this.errorTarget = errorTarget;
    }

    void readChunk()
    {
        // -2 means no bytes were read, so an exception ignored during a disconnect still leaves
        // len negative and stops the loop.
        len = -2;
        try
        {
            if( framed )
                len = stream.read( chunk, 0, chunk.length );
            else
                len = stream.read( chunk, 0, chunk.length );
        }
        catch( Exception e )
        {
            if( !owner.disconnectRequested )
            {
                owner.failed = true;
                errorTarget.error = e;
                running = false;
            }
        }
        if( len < 0 )
            running = false;
        else if( len != 0 )
        {
            if( framed )
            {
                // defragger
                byte[] joined = new byte[len + buffer.length - readPos];

                System.arraycopy( buffer, readPos, joined, 0, buffer.length - readPos );
                System.arraycopy( chunk, 0, joined, buffer.length - readPos, len );
                readPos = 0;
                buffer = joined;
            }

            Thread.yield();
        }
    }

    int readShort()
    {
        while( running && ( buffer.length - readPos ) < 2 )
            readChunk();
        // Two bytes, high byte first: 0x01 then 0x2C gives 300. A stopped reader returns -1.
        return ( running ? (short)( ( ( buffer[readPos++] & 0xFF ) << 8 ) | ( buffer[readPos++] & 0xFF ) )
                        : -1 );
    }

    byte[] getBytes( int count )
    {
        // Reads until count bytes are buffered; returns null if the reader stops first.
        while( running && ( buffer.length - readPos ) < count )
            readChunk();
        if( !running )
            return null;
        byte[] bytes = new byte[count];

        System.arraycopy( buffer, readPos, bytes, 0, count );
        readPos += count;
        return bytes;
    }

    @Override
    public void run()
    {
        // buffer must exist before readShort or readChunk run; starting empty means the first join
        // copies nothing from it.
        buffer = new byte[0];
        readPos = 0;
        byte[] packet;
        int count;
        while( running )
        {
            if( framed )
            {
                if((count = readShort()) == -1 )
                {
                    running = false;
                    continue;
                }
                if( count <= 0 )
                    continue;
                if( ( packet = getBytes( count ) ) == null )
                    continue;
            }
            else
            {
                readChunk();
                if( len <= 0 )
                    continue;
                // Copied because chunk is reused by the next read.
                packet = new byte[len];
                System.arraycopy( chunk, 0, packet, 0, len );
                count = len;
            }
            synchronized( queue )
            {
                queue.addElement( packet );
            }
            try
            {
                Thread.sleep( 300 );
            }
            catch( InterruptedException e )
            {
            }
        }
    }

    @Override
    public void start()
    {
        // Set before super.start so that the loop condition in run is already true when the thread
        // begins.
        running = true;
        super.start();
    }
}
