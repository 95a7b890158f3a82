/*
 * Bitmap cache singleton built on ImageCache and reached through getInstance, which throws a
 * RuntimeException while the static instance is still null. BufferKey identifies an entry by its
 * variant and params together.
 */
package cn.briletia.common.image;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Objects;

public class ImageBuffer extends ImageCache<Bitmap> {

  private static ImageBuffer instance;

  public static class BufferKey extends Key {
    public List<Object> params;
    public int variant = 0;

    /**
     * Two BufferKeys match when their variants are equal and their params are both null or equal
     * lists; for any other object it falls back to Key's equals.
     */
    @Override
    public boolean equals(Object o) {
      if (o instanceof BufferKey) {
        BufferKey k = (BufferKey) o;

        boolean ev = variant == k.variant;
        boolean ep = params != null && k.params != null && params.equals(k.params)
            || params == null && k.params == null;

        return ev && ep;
      }

      return super.equals(o);
    }

    @Override
    public int hashCode() {
      return Objects.hash(variant, params);
    }
  }

  public static class BitmapResult extends Result<Bitmap> {
  }

  public static ImageBuffer getInstance() {
    if (instance == null) {
      throw new RuntimeException("must call ImageBuffer.init() first");
    }

    return instance;
  }

  public void store(String url, Key key) {
  }

  public BitmapResult getBitmapResult(String url, Key key) {
    return null;
  }


  public Bitmap getBitmap(String url, BufferKey key) {
    return null;
  }
}
