/*
 * Replacement of the maker's toolkit network result.
 */
package pt.sapo.mobile.android.sapokit.network.holders;

import android.database.Cursor;

public class NetworkObject {

    public boolean result;
    public int requestCode;
    public String resultFailReason;

    private final RequestObject requestObject;
    private final Cursor cursor;
    private Object[] optionalParams;
    private Object successResultObject;
    private String successResult;
    private int insertedResults;
    private int updatedResults;

    public NetworkObject(RequestObject requestObject, Cursor cursor) {
        this.requestObject = requestObject;
        this.cursor = cursor;
    }

    public Object[] getOptionalParams() {
        return optionalParams;
    }

    public void setOptionalParams(Object[] optionalParams) {
        this.optionalParams = optionalParams;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setResultFailReason(String resultFailReason) {
        this.resultFailReason = resultFailReason;
    }

    public Object getSuccessResultObject() {
        return successResultObject;
    }

    public void setSuccessResultObject(Object successResultObject) {
        this.successResultObject = successResultObject;
    }

    public void setSuccessResult(String successResult) {
        this.successResult = successResult;
    }

    public void setInsertedResults(int insertedResults) {
        this.insertedResults = insertedResults;
    }

    public void setUpdatedResults(int updatedResults) {
        this.updatedResults = updatedResults;
    }
}
