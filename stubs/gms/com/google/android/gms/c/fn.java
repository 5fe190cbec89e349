package com.google.android.gms.c;

/**
 * Stand-in for the Play Services holder of one user attribute that fl is built from (no served
 * package holds it under this name): name, timestamp, value and origin.
 */
final class fn
{
  final String b;
  final String c;
  final long d;
  final Object e;

  fn(String origin, String name, long timestamp, Object value)
  {
    this.b = origin;
    this.c = name;
    this.d = timestamp;
    this.e = value;
  }
}
