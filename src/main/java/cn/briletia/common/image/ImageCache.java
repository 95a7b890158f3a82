/*
 * Generic base for image caches, defining a Key type and a Result holder.
 */
package cn.briletia.common.image;

/**
 * 图片缓存基类
 */
public abstract class ImageCache<T> extends ImageBase {


  public static class Key {
    protected Key() {
    }
  }


  public static class Result<T> {
  }

}
