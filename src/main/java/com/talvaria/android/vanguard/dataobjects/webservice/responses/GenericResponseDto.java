/*
 * Package-private base for response objects that holds a transaction id, an integer result code
 * and a result message. DriverUserLatestScoreResponseDto extends it to gain these fields and their
 * accessors.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;

class GenericResponseDto implements Serializable {
    private String  transactionId;
    /**
     * A primitive int, so it reads 0 until set and cannot tell "never set" apart from a code of 0.
     */
    private int     resultCode;
    private String  resultMessage;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String toString() {
        return "GenericResponseDto{" +
                "transactionId='" + transactionId + '\'' +
                ", resultCode=" + resultCode +
                ", resultMessage='" + resultMessage + '\'' +
                '}';
    }
}
