/*
 * Runs d's connection steps on the main thread, chosen by message.what: 0 calls e() unless j() is
 * true, 1 clears k, 2 hands a Socket to d, and 5 reconnects at once through e_2 when i() is true
 * or calls f() otherwise. Cases 3 and 4 end in g() when i() is true, case 4 calling f() otherwise,
 * and every exception is swallowed.
 */
package com.igexin.b.a.b.a.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.igexin.push.core.e_2;

import java.net.Socket;

class i extends Handler {
   final d a;

   public i(d connection) {
      super(Looper.getMainLooper());
      this.a = connection;
   }

   public void handleMessage(Message message) {
      try {
         switch(message.what) {
         case 0:
            if (!this.a.j()) {
               this.a.e();
            }
            return;
         case 1:
            this.a.k = false;
            return;
         case 2:
            d.access$3900(this.a, (Socket)message.obj);
            return;
         case 3:
            if (!this.a.i()) {
               return;
            }
            break;
         case 4:
            this.a.k();
            // When j, i and h are all null, f(false) is called on e_2's h() and g() is skipped.
            if (this.a.j == null && this.a.i == null && this.a.h == null) {
               e_2.a().h().f(false);
               return;
            }

            if (!this.a.i()) {
               this.a.f();
               return;
            }
            break;
         case 5:
            if (this.a.i()) {
               com.igexin.b.a.c.b_2.a("S-SM|tcp already close reconnect immediately");
               e_2.a().h().f((Boolean)message.obj);
               return;
            }

            com.igexin.b.a.c.b_2.a("S-SM|reconnect will run after close");
            this.a.f();
            return;
         default:
            return;
         }

         this.a.g();
      } catch (Exception e) {
      }

   }
}
