/*
 * Forwards d's socket callbacks: incoming k data goes to d unless n.d() is true, an e value posts
 * message 3, and an exception is logged before b() runs.
 */
package com.igexin.b.a.b.a.a;

class g implements com.igexin.b.a.b.a.a.a.c_2 {
   final d a;

   g(d connection) {
      this.a = connection;
   }

   public void a(k data) {
      if (!com.igexin.push.util.n.d()) {
         d.access$3800(this.a, data);
      }

   }

   public void a(com.igexin.b.a.b.e value) {
      this.a.n_2.sendEmptyMessage(3);
   }

   public void a(Exception ex) {
      com.igexin.b.a.c.b_2.a("S-SM|w ex = " + ex.toString());
      this.a.b();
   }
}
