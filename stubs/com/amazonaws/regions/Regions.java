// Stand-in for the AWS SDK's Regions.
package com.amazonaws.regions;

public enum Regions { EU_WEST_1 }
