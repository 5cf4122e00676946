package app.support;

import android.os.Bundle;
import android.os.IInterface;

public interface ResultListener extends IInterface {
    void onResult(Bundle result);
}
