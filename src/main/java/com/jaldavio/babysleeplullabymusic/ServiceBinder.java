/*
 * Clients reach the service through service.get(), which returns null once the service has been
 * garbage collected.
 */
package com.jaldavio.babysleeplullabymusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every local service hands its clients. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
  final WeakReference<S> service;

  public ServiceBinder(S service) {
    this.service = new WeakReference<>(service);
  }
}
