/*
 * Collects characters in a fixed char array and hands them to the wrapped Writer in blocks, so
 * many small writes become few calls on it. flush only empties the array into the writer and does
 * not flush the writer itself, and close does nothing, so the owner must call flush before using
 * or closing the wrapped writer.
 */
package br.com.dorrenex.api.utils.json;

import java.io.IOException;
import java.io.Writer;

class WritingBuffer extends Writer {

  private final Writer writer;
  private final char[] buffer;
  private int fill;

  WritingBuffer(Writer writer) {
    this(writer, 16);
  }

  WritingBuffer(Writer writer, int bufferSize) {
    this.fill = 0;
    this.writer = writer;
    buffer = new char[bufferSize];
  }

  @Override
  public void write(int c) throws IOException {
    if (fill > buffer.length - 1) {
      flush();
    }
    buffer[fill++] = (char) c;
  }

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException {
    // With 16 chars, fill 10 and len 8 do not fit, so the buffer is flushed and the 8 chars land
    // at index 0. A len of 20 exceeds the whole buffer, so after the flush it is written straight
    // through.
    if (fill > buffer.length - len) {
      flush();
      if (len > buffer.length) {
        writer.write(cbuf, off, len);
        return;
      }
    }
    System.arraycopy(cbuf, off, buffer, fill, len);
    fill += len;
  }

  @Override
  public void write(String str, int off, int len) throws IOException {
    if (fill > buffer.length - len) {
      flush();
      if (len > buffer.length) {
        writer.write(str, off, len);
        return;
      }
    }
    str.getChars(off, off + len, buffer, fill);
    fill += len;
  }

  @Override
  public void flush() throws IOException {
    writer.write(buffer, 0, fill);
    fill = 0;
  }

  @Override
  public void close() throws IOException {}

}
