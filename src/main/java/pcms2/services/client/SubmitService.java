package pcms2.services.client;

import java.io.IOException;

import pcms2.framework.Service;
import pcms2.services.vfs.VirtualFileSource;

public interface SubmitService extends Service {
    /**
     * @return 0 if the run is created, 1 if the contest clock is not running,
     *         2 if the problem is unknown.
     */
    int submit(LoginPassword loginPassword, Request request) throws AuthorizationFailedException, IOException;

    public static interface Request {
        String getLanguageId();
        String getProblemAlias();
        VirtualFileSource[] getSources();
    }
}
