// Stand-in for Glide's GlideException (com.bumptech.glide.load.engine): a failed load and its causes.
package com.bumptech.glide.load.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This stub keeps a stack trace, while Glide's own exception skips filling one in.
 */
public final class GlideException extends Exception {
    private final List<Throwable> causes;

    public GlideException(String detailMessage) {
        this(detailMessage, Collections.<Throwable>emptyList());
    }

    public GlideException(String detailMessage, Throwable cause) {
        this(detailMessage, Collections.singletonList(cause));
    }

    private GlideException(String detailMessage, List<Throwable> causes) {
        super(detailMessage);
        this.causes = causes;
    }

    public List<Throwable> getRootCauses() {
        List<Throwable> rootCauses = new ArrayList<>();
        for (Throwable cause : causes) {
            if (cause instanceof GlideException) {
                rootCauses.addAll(((GlideException) cause).getRootCauses());
            } else {
                rootCauses.add(cause);
            }
        }
        return rootCauses;
    }
}
