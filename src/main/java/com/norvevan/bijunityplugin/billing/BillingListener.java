/*
 * A one-argument callback, written as a lambda, for billing results.
 */
package com.norvevan.bijunityplugin.billing;

 @FunctionalInterface
 public interface BillingListener<T> {
     void call(T obj);
}
