/*
 * Declares two enum constants, PHI and DISTANCE, for choosing a motor.
 */
package com.elnovia.mar345;

public enum Motor {
    PHI, DISTANCE;
}
