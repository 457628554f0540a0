// Stand-in for the SDK's HTTP module (com.httpmodule): the callback of Call.enqueue.
package com.httpmodule;

import java.io.IOException;

public interface Callback {
    void onResponse(Call call, FenneraResponse fenneraResponse) throws IOException;

    void onFailure(Call call, IOException e);
}
