/*
 * Holds an fd reference and a long, and passes both to fd.access$200 when run.
 */
package com.google.android.gms.c;

final class fg
  implements Runnable
{
  private fd b;
  private long a;

  fg(fd host, long time)
  {
    this.b = host;
    this.a = time;
  }

  @Override
  public final void run()
  {
    fd.access$200(this.b, this.a);
  }
}
