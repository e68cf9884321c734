/*
 * On activation, looks up the posting service and posts three fixed messages to one hard-coded
 * session id, which exercises the message server.
 */
package pcms2.local.msg;

import java.io.IOException;

import pcms2.framework.config.ConfigurationException;
import pcms2.services.site.PostMessageService;

public class TestMessages extends pcms2.framework.BaseComponent {
    PostMessageService post;
    
    protected void activate()
    throws IOException, ConfigurationException {
        post = (PostMessageService) lookupService(null, PostMessageService.class);
        
        post.postMessage("ru.ifmo.train.2001-2002.01.01", "Hello");
        post.postMessage("ru.ifmo.train.2001-2002.01.01", "$NOTIFY:A:1:Accepted:0");
        post.postMessage("ru.ifmo.train.2001-2002.01.01", "$NOTIFY:B:1:Wrong answer:3");
    }
}
