/** Stand-in for the vendor cloud SDK (replaces its model-map bean): the product model and PIN a module id maps to. */
package com.ixritec.ralvitra.bean.export;

public class DeviceModelMapInfo {
    private final String model;
    private final String modelPin;

    public DeviceModelMapInfo(String model, String modelPin) {
        this.model = model;
        this.modelPin = modelPin;
    }

    public String getModel() {
        return model;
    }

    public String getModelPin() {
        return modelPin;
    }
}
