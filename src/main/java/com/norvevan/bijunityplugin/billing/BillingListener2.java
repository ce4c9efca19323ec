/*
 * A two-argument callback, used for a billing result plus its data.
 */
package com.norvevan.bijunityplugin.billing;

 @FunctionalInterface
 public interface BillingListener2<T1, T2> {
     void call(T1 obj1, T2 obj2);
}
