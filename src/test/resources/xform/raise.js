throw new (Java.type("com.sap.b1i.bizprocessor.BizProcException"))("no stock");
