/*
 * serialize(application.lastresult$) turns a recognition result into the JSON text that the pages
 * post as resultsSRLZD: arrays stay arrays, objects keep their keys, and every other value becomes
 * a string (the server reads confidence, utterance and inputmode as strings).
 */
function serialize(value) {
	var out, key, first;
	if (value === null || value === undefined) {
		return 'null';
	}
	if (value instanceof Array) {
		out = '[';
		for (key = 0; key < value.length; key++) {
			if (key > 0) {
				out += ',';
			}
			out += serialize(value[key]);
		}
		return out + ']';
	}
	if (typeof value == 'object') {
		out = '{';
		first = true;
		for (key in value) {
			if (typeof value[key] == 'function') {
				continue;
			}
			if (!first) {
				out += ',';
			}
			first = false;
			out += quote(key) + ':' + serialize(value[key]);
		}
		return out + '}';
	}
	return quote(String(value));
}

function quote(text) {
	var out = '"', i, c, code;
	for (i = 0; i < text.length; i++) {
		c = text.charAt(i);
		code = text.charCodeAt(i);
		if (c == '"' || c == '\\') {
			out += '\\' + c;
		} else if (code < 32) {
			out += '\\u' + ('000' + code.toString(16)).slice(-4);
		} else {
			out += c;
		}
	}
	return out + '"';
}
