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

/*
 * deCycle(application.lastresult$) gives a copy of a recognition result without cycles, so that
 * serialize ends: an object met again inside itself (some platforms' results point back to their
 * holder) becomes null. An object met twice side by side is copied twice.
 */
function deCycle(value, path) {
	var out, key;
	path = path || [];
	if (value === null || typeof value != 'object') {
		return value;
	}
	if (onPath(path, value)) {
		return null;
	}
	path.push(value);
	out = value instanceof Array ? [] : {};
	for (key in value) {
		if (typeof value[key] != 'function') {
			out[key] = deCycle(value[key], path);
		}
	}
	path.pop();
	return out;
}

/*
 * fixCommas(application.lastresult$) writes the numbers of a recognition result that some
 * platforms give with a decimal comma ("0,85") with a point, as the server reads them, in place,
 * and returns the result. Cycles are followed once.
 */
function fixCommas(value, path) {
	var key;
	path = path || [];
	if (value === null || typeof value != 'object' || onPath(path, value)) {
		return value;
	}
	path.push(value);
	for (key in value) {
		if (typeof value[key] == 'string' && /^-?\d+,\d+$/.test(value[key])) {
			value[key] = value[key].replace(',', '.');
		} else {
			fixCommas(value[key], path);
		}
	}
	path.pop();
	return value;
}

function onPath(path, value) {
	var i;
	for (i = 0; i < path.length; i++) {
		if (path[i] === value) {
			return true;
		}
	}
	return false;
}
