/* Stand-in for MediaPipe's Delegate: where inference would run. The marker tracker ignores it. */
package com.google.mediapipe.tasks.core;

public enum Delegate { CPU, GPU }
