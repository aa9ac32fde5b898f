// Stand-in for Fabric's Kit (Fabric is not served here): the common type of the kits given to
// Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
