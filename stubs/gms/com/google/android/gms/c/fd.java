package com.google.android.gms.c;

/**
 * Stand-in for the Play Services class that fg's Runnable calls back into (no served package holds
 * it under this name). It only keeps the last time it was handed.
 */
final class fd
{
  private long a;

  static void access$200(fd host, long time)
  {
    host.a = time;
  }
}
