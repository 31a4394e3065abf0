package com.pelviza.dimensions.enterprise;

/** The build config WFDUtils reads while the unit-test flag is set. */
public final class TestBuildConfig {
    public static final String APPLICATION_ID = "com.mivario.ultipromobile";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "test";
}
