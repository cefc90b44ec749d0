var o = JSON.parse(scriptIO.getJsonInMessage(false));
scriptIO.setJsonOutMessage(JSON.stringify({ msg: hello(o.a) }), true);
