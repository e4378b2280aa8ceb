package app.wilma;

import app.model2.FormRole;

import gr.b0_2;

import ig.g_2;

/**
 * Starts push registration: the string received in b goes to sendToken, and the reply is handled
 * by TokenRequestCallback.
 */
class TokenRequest implements g_2<String>
{
   final WilmaClient2 client;
   final WilmaClient2.ReviewListener listener;
   final String server;
   final String session;
   final FormRole formRole;
   final b0_2.a_2 endpoint;
   final String path;

   TokenRequest(WilmaClient2 client, WilmaClient2.ReviewListener listener, String server, String session,
                FormRole formRole, b0_2.a_2 endpoint, String path)
   {
      this.client = client;
      this.listener = listener;
      this.server = server;
      this.session = session;
      this.formRole = formRole;
      this.endpoint = endpoint;
      this.path = path;
   }

   @Override
   public void b(String token)
   {
      client.sendToken(new TokenRequestCallback(this, token));
   }
}
