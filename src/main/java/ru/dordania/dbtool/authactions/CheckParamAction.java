/*
 * Answers 400 "Missing parameter <name>" when the parameter lookup for the annotation's name
 * throws any exception; otherwise it passes the request on to the wrapped action unchanged.
 */
package ru.dordania.dbtool.authactions;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

import ru.dordania.dbtool.AbstractBaseController;

public class CheckParamAction extends Action<CheckParam> {
    @Override
    public CompletionStage<Result> call(Http.Context context) {
        String param = configuration.name();
        try {
            // The returned value is ignored; only whether the lookup throws matters.
            AbstractBaseController.getRequiredOrEmptyParameter(param);
        } catch (Exception e) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter " + param));
        }
        return delegate.call(context);
    }
}
