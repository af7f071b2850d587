package com.zentenia.core;

/**
 * A processed picture as handed to ProcessingCallback.onBitmapCreated(Image2); the collage
 * processor in this app does not create one.
 */
public class Image2 {
}
