/*
 * Empty callback interface for image work, declaring no methods.
 */
package cn.briletia.common.image;

public interface ImageCallback {
}
