/*
 * Empty root type that ImageCache extends, holding no state or behaviour.
 */
package cn.briletia.common.image;

public class ImageBase {
}
