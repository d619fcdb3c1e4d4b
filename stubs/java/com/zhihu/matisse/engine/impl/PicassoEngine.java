// Stands in for Matisse's PicassoEngine (com.zhihu.matisse.engine.impl): the picker's thumbnail loader;
// the platform's content picker shown instead draws its own.
package com.zhihu.matisse.engine.impl;

public class PicassoEngine {
}
