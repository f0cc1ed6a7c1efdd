/*
 * Callback interface; Mar345ctl sends its progress strings to mar345Progress.
 */
package com.elnovia.mar345;

public interface AsyncResponse {
    void mar345Progress(String... output);
    void webcamProgress(String... output);
    void restProgress(String... output);
}
