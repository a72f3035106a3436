"""Stand-in MCP server (protocol version 2026-07-28) for the client's tests and example.

Not a real server: a small stand-in, on Python's standard library alone, that follows
../shared/PROTOCOL.md and computes every answer from its input and its state.

    python3 stubs/mcp_stub_server.py                 # stdio: one JSON-RPC message a line
    python3 stubs/mcp_stub_server.py --http 8080     # Streamable HTTP on 127.0.0.1:8080/mcp

Options: --versions V1,V2 (supported protocol versions), --ttl-ms N (ttlMs of discovery and
listings), --token T (HTTP only: requires "Authorization: Bearer T"). In HTTP mode the first
line on stdout is the endpoint URL (--http 0 picks a free port). MCP_STUB_VERSION, when set,
is the serverInfo version.
"""

import argparse
import base64
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

META = "io.modelcontextprotocol/"
TOKEN = re.compile(r"^[!#$%&'*+\-.^_`|~0-9A-Za-z]+$")
NAMES = ["Ada", "Alan", "Barbara", "Grace", "Linus"]


class RpcError(Exception):
    def __init__(self, code, message, data=None):
        super().__init__(message)
        self.error = {"code": code, "message": message}
        if data is not None:
            self.error["data"] = data


def schema(properties, required=()):
    return {"type": "object", "properties": properties, "required": list(required)}


def text(value, structured=None):
    result = {"content": [{"type": "text", "text": value}]}
    if structured is not None:
        result["structuredContent"] = structured
    return result


def input_required(requests, state):
    result = {"resultType": "input_required", "requestState": json.dumps(state)}
    if requests:
        result["inputRequests"] = requests
    return result


def form(message, field, kind):
    return {"method": "elicitation/create", "params": {
        "mode": "form", "message": message, "requestedSchema": schema({field: {"type": kind}}, [field])}}


def answer(params, key):
    """The action and content of the client's answer to an input request, or None."""
    response = (params.get("inputResponses") or {}).get(key)
    return (response.get("action"), response.get("content") or {}) if response else None


def page(items, params, key, ttl_ms):
    start = int(params.get("cursor") or 0)
    result = {key: items[start:start + 2], "ttlMs": ttl_ms, "cacheScope": "public"}
    if start + 2 < len(items):
        result["nextCursor"] = str(start + 2)
    return result


class Exchange:
    """One request's way back to the client: notifications before its response."""

    def __init__(self, request_id):
        self.id = request_id
        self.cancelled = threading.Event()

    def notify(self, method, params):
        raise NotImplementedError

    def ping(self):
        pass


class StubServer:
    def __init__(self, versions, ttl_ms):
        self.versions = versions
        self.ttl_ms = ttl_ms
        self.lock = threading.Lock()
        self.listeners = []  # (exchange, honoured notifications)
        self.tools = [
            {"name": "add", "description": "Adds two integers",
             "inputSchema": schema({"a": {"type": "integer"}, "b": {"type": "integer"}}, ["a", "b"])},
            {"name": "echo", "description": "Echoes a text for a region",
             "inputSchema": schema({"text": {"type": "string"},
                                    "region": {"type": "string", "x-mcp-header": "Region"}}, ["text"])},
            {"name": "book_table", "description": "Books a table, asking for the number of guests",
             "inputSchema": schema({"date": {"type": "string"}}, ["date"])},
            {"name": "sign_in", "description": "Signs in through a URL", "inputSchema": schema({})},
            {"name": "wait_for_job", "description": "Polls a job until it is done",
             "inputSchema": schema({"polls": {"type": "integer"}})},
            {"name": "count", "description": "Counts up, reporting progress",
             "inputSchema": schema({"to": {"type": "integer"}}, ["to"])},
            {"name": "sleep", "description": "Waits", "inputSchema": schema({"ms": {"type": "integer"}}, ["ms"])},
            {"name": "bad_header", "description": "Declares a header name that is no token",
             "inputSchema": schema({"x": {"type": "string", "x-mcp-header": "bad header"}})},
            {"name": "change", "description": "Changes tools, prompts, resources or a resource",
             "inputSchema": schema({"what": {"type": "string"}, "uri": {"type": "string"}}, ["what"])},
        ]
        self.prompts = [
            {"name": "greet", "description": "Greets someone",
             "arguments": [{"name": "name", "description": "Who to greet", "required": False}]},
            {"name": "haiku", "description": "Asks for a haiku",
             "arguments": [{"name": "topic", "required": True}]},
        ]
        self.notes = {"note://1": "Buy milk", "note://2": "Call Ada", "note://3": "Water the plants"}

    # ------------------------------------------------------------------ dispatch

    def handle(self, request, exchange):
        """The result of a request, None when it was cancelled; raises RpcError."""
        params = request.get("params") or {}
        meta = params.get("_meta") or {}
        version = meta.get(META + "protocolVersion")
        if version not in self.versions:
            print("unsupported protocol version %s" % version, file=sys.stderr, flush=True)
            raise RpcError(-32022, "Unsupported protocol version",
                           {"supported": self.versions, "requested": version})
        method = request.get("method")
        handler = getattr(self, "m_" + method.replace("/", "_"), None) if isinstance(method, str) else None
        if handler is None:
            raise RpcError(-32601, "Method not found: %s" % method)
        return handler(params, meta, exchange)

    def m_server_discover(self, params, meta, exchange):
        return {"supportedVersions": self.versions,
                "capabilities": {"tools": {}, "prompts": {}, "resources": {}, "completions": {},
                                 "subscriptions": {}},
                "serverInfo": {"name": "mcp-stub", "version": os.environ.get("MCP_STUB_VERSION", "0.1")},
                "instructions": "A stand-in server for tests", "ttlMs": self.ttl_ms}

    def m_tools_list(self, params, meta, exchange):
        with self.lock:
            return page(list(self.tools), params, "tools", self.ttl_ms)

    def m_prompts_list(self, params, meta, exchange):
        with self.lock:
            return page(list(self.prompts), params, "prompts", self.ttl_ms)

    def m_resources_list(self, params, meta, exchange):
        with self.lock:
            notes = [{"uri": uri, "name": "note " + uri[7:], "mimeType": "text/plain"} for uri in self.notes]
        return page(notes, params, "resources", self.ttl_ms)

    def m_resources_templates_list(self, params, meta, exchange):
        return page([{"uriTemplate": "note://{id}", "name": "note", "description": "A note by its id",
                      "mimeType": "text/plain"}], params, "resourceTemplates", self.ttl_ms)

    def m_resources_read(self, params, meta, exchange):
        uri = params.get("uri")
        with self.lock:
            if uri not in self.notes:
                raise RpcError(-32002, "Resource not found", {"uri": uri})
            return {"contents": [{"uri": uri, "mimeType": "text/plain", "text": self.notes[uri]}]}

    def m_prompts_get(self, params, meta, exchange):
        name, arguments = params.get("name"), params.get("arguments") or {}
        if name == "greet":
            who = arguments.get("name")
            if not who:
                reply = answer(params, "name")
                if reply is None:
                    return input_required({"name": form("Who should be greeted?", "name", "string")},
                                          {"prompt": "greet"})
                who = reply[1].get("name") if reply[0] == "accept" else "stranger"
            return {"description": "A greeting",
                    "messages": [{"role": "user", "content": {"type": "text", "text": "Hello, %s!" % who}}]}
        if name == "haiku":
            return {"messages": [{"role": "user", "content": {
                "type": "text", "text": "Write a haiku about %s." % arguments.get("topic", "nothing")}}]}
        with self.lock:
            if any(p["name"] == name for p in self.prompts):
                return {"messages": [{"role": "user", "content": {"type": "text", "text": "Prompt " + name}}]}
        raise RpcError(-32602, "Unknown prompt: %s" % name)

    def m_completion_complete(self, params, meta, exchange):
        ref, argument = params.get("ref") or {}, params.get("argument") or {}
        if ref == {"type": "ref/prompt", "name": "greet"} and argument.get("name") == "name":
            candidates = NAMES
        elif ref == {"type": "ref/resource", "uri": "note://{id}"} and argument.get("name") == "id":
            with self.lock:
                candidates = [uri[7:] for uri in self.notes]
        else:
            raise RpcError(-32602, "Nothing to complete for %s" % json.dumps(ref))
        prefix = str(argument.get("value", "")).lower()
        values = [c for c in candidates if c.lower().startswith(prefix)]
        return {"completion": {"values": values, "total": len(values), "hasMore": False}}

    def m_subscriptions_listen(self, params, meta, exchange):
        asked = params.get("notifications") or {}
        honoured = {k: v for k, v in asked.items()
                    if k in ("toolsListChanged", "promptsListChanged", "resourcesListChanged",
                             "resourceSubscriptions")}
        exchange.notify("notifications/subscriptions/acknowledged",
                        {"notifications": honoured, "_meta": {META + "subscriptionId": exchange.id}})
        with self.lock:
            self.listeners.append((exchange, honoured))
        try:
            while not exchange.cancelled.wait(0.5):
                exchange.ping()
        finally:
            with self.lock:
                self.listeners = [entry for entry in self.listeners if entry[0] is not exchange]
        return None

    def broadcast(self, field, method, params, uri=None):
        with self.lock:
            listeners = list(self.listeners)
        for exchange, honoured in listeners:
            if honoured.get(field) is True or (uri is not None and uri in (honoured.get(field) or [])):
                exchange.notify(method, dict(params, _meta={META + "subscriptionId": exchange.id}))

    # ------------------------------------------------------------------ tools

    def m_tools_call(self, params, meta, exchange):
        name, arguments = params.get("name"), params.get("arguments") or {}
        with self.lock:
            known = any(t["name"] == name for t in self.tools)
        if not known:
            raise RpcError(-32602, "Unknown tool: %s" % name)
        tool = getattr(self, "tool_" + name, None)
        if tool is None:
            return text("Tool %s ran" % name)
        try:
            return tool(arguments, params, meta, exchange)
        except (KeyError, TypeError, ValueError) as ex:
            raise RpcError(-32602, "Invalid arguments for %s: %s" % (name, ex))

    def tool_add(self, arguments, params, meta, exchange):
        a, b = arguments["a"], arguments["b"]
        if not all(isinstance(v, int) and not isinstance(v, bool) for v in (a, b)):
            raise ValueError("a and b must be integers")
        return text(str(a + b), {"sum": a + b})

    def tool_echo(self, arguments, params, meta, exchange):
        echoed = dict(arguments, protocolVersion=meta.get(META + "protocolVersion"),
                      meta={k: v for k, v in meta.items() if not k.startswith(META) and k != "progressToken"})
        return text("%s (%s)" % (arguments["text"], arguments.get("region", "nowhere")), echoed)

    def require(self, meta, mode):
        capabilities = meta.get(META + "clientCapabilities") or {}
        if (capabilities.get("elicitation") or {}).get(mode) is None:
            raise RpcError(-32021, "Missing required client capability",
                           {"requiredCapabilities": {"elicitation": {mode: {}}}})

    def tool_book_table(self, arguments, params, meta, exchange):
        self.require(meta, "form")
        date = arguments["date"]
        reply = answer(params, "guests")
        if reply is None or params.get("requestState") != json.dumps({"book": date}):
            return input_required({"guests": form("How many guests on %s?" % date, "guests", "integer")},
                                  {"book": date})
        action, content = reply
        if action == "accept":
            return text("Booked a table for %d on %s" % (int(content["guests"]), date))
        return text("Booking %s" % ("declined" if action == "decline" else "cancelled"))

    def tool_sign_in(self, arguments, params, meta, exchange):
        self.require(meta, "url")
        reply = answer(params, "login")
        if reply is None:
            elicitation = "e%d" % id(exchange)
            return input_required({"login": {"method": "elicitation/create", "params": {
                "mode": "url", "message": "Sign in to continue", "elicitationId": elicitation,
                "url": "https://auth.example/sign-in?e=" + elicitation}}}, {"sign_in": elicitation})
        return text("Signed in" if reply[0] == "accept" else "Not signed in (%s)" % reply[0])

    def tool_wait_for_job(self, arguments, params, meta, exchange):
        polls = int(arguments.get("polls", 1))
        done = json.loads(params["requestState"])["done"] if params.get("requestState") else 0
        if done < polls:
            return input_required(None, {"done": done + 1})
        return text("Job done after %d polls" % polls)

    def tool_count(self, arguments, params, meta, exchange):
        to, token = int(arguments["to"]), meta.get("progressToken")
        for i in range(1, to + 1):
            if token is not None:
                exchange.notify("notifications/progress",
                                {"progressToken": token, "progress": i, "total": to, "message": "%d/%d" % (i, to)})
        return text("Counted to %d" % to)

    def tool_sleep(self, arguments, params, meta, exchange):
        ms = int(arguments["ms"])
        if exchange.cancelled.wait(ms / 1000):
            return None
        return text("Slept %d ms" % ms)

    def tool_change(self, arguments, params, meta, exchange):
        what = arguments["what"]
        with self.lock:
            if what == "tools":
                name = "extra_%d" % len(self.tools)
                self.tools.append({"name": name, "description": "Added by change", "inputSchema": schema({})})
            elif what == "prompts":
                name = "extra_%d" % len(self.prompts)
                self.prompts.append({"name": name, "description": "Added by change"})
            elif what == "resources":
                name = "note://%d" % (len(self.notes) + 1)
                self.notes[name] = "Note %d" % len(self.notes)
            elif what == "resource":
                name = arguments.get("uri")
                if name not in self.notes:
                    raise RpcError(-32002, "Resource not found", {"uri": name})
                self.notes[name] += " (edited)"
            else:
                raise ValueError("what must be tools, prompts, resources or resource")
        if what == "resource":
            self.broadcast("resourceSubscriptions", "notifications/resources/updated", {"uri": name}, uri=name)
        else:
            self.broadcast(what + "ListChanged", "notifications/%s/list_changed" % what, {})
        return text("Changed %s: %s" % (what, name))


def response(request_id, result=None, error=None):
    message = {"jsonrpc": "2.0", "id": request_id}
    if error is not None:
        message["error"] = error
    else:
        message["result"] = result
    return message


def run(server, request, exchange):
    """The response message to a request, or None when none is due."""
    try:
        result = server.handle(request, exchange)
        return None if result is None else response(request.get("id"), result)
    except RpcError as ex:
        return response(request.get("id"), error=ex.error)


# ---------------------------------------------------------------------- stdio


def serve_stdio(server):
    write_lock = threading.Lock()
    open_requests = {}

    def write(message):
        with write_lock:
            sys.stdout.write(json.dumps(message) + "\n")
            sys.stdout.flush()

    class StdioExchange(Exchange):
        def notify(self, method, params):
            write({"jsonrpc": "2.0", "method": method, "params": params})

    def work(request, exchange):
        message = run(server, request, exchange)
        open_requests.pop(exchange.id, None)
        if message is not None and not exchange.cancelled.is_set():
            write(message)

    print("mcp stub server ready on stdio", file=sys.stderr, flush=True)
    for line in sys.stdin:
        try:
            message = json.loads(line)
        except ValueError:
            continue
        if "id" in message and "method" in message:
            exchange = StdioExchange(message["id"])
            open_requests[message["id"]] = exchange
            threading.Thread(target=work, args=(message, exchange), daemon=True).start()
        elif message.get("method") == "notifications/cancelled":
            cancelled = open_requests.pop((message.get("params") or {}).get("requestId"), None)
            if cancelled is not None:
                print("cancelled request %s" % cancelled.id, file=sys.stderr, flush=True)
                cancelled.cancelled.set()


# ---------------------------------------------------------------------- Streamable HTTP


def decode_header(value):
    if value is not None and value.startswith("=?base64?") and value.endswith("?=") and len(value) >= 11:
        return base64.b64decode(value[9:-2]).decode("utf-8")
    return value


def header_mismatch(server, request, headers):
    """The problem with the mirrored headers of a request, or None."""
    params = request.get("params") or {}
    method = request.get("method")
    name = params.get("uri") if method == "resources/read" else params.get("name")
    expected = {"Mcp-Method": method,
                "Mcp-Name": name if method in ("tools/call", "prompts/get", "resources/read") else None,
                "MCP-Protocol-Version": (params.get("_meta") or {}).get(META + "protocolVersion")}
    for header, value in expected.items():
        if decode_header(headers.get(header)) != value:
            return RpcError(-32600, "Header %s disagrees with the body" % header)
    if method != "tools/call":
        return None
    with server.lock:
        tool = next((t for t in server.tools if t["name"] == name), None)
    properties = ((tool or {}).get("inputSchema") or {}).get("properties") or {}
    arguments = params.get("arguments") or {}
    for argument, spec in properties.items():
        header = spec.get("x-mcp-header")
        if not isinstance(header, str) or not TOKEN.match(header):
            continue
        value = arguments.get(argument)
        if isinstance(value, bool):
            value = "true" if value else "false"
        elif value is not None and not isinstance(value, (dict, list)):
            value = str(value)
        else:
            value = None
        if decode_header(headers.get("Mcp-Param-" + header)) != value:
            return RpcError(-32020, "Header Mcp-Param-%s does not match argument %s" % (header, argument))
    return None


def serve_http(server, port, token):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, format, *args):
            pass

        def reply(self, status, body, content_type="application/json"):
            data = body.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            if self.path != "/mcp":
                return self.reply(404, "Not found", "text/plain")
            if token is not None and self.headers.get("Authorization") != "Bearer " + token:
                return self.reply(401, "Unauthorized", "text/plain")
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            if "id" not in request:
                return self.reply(202, "", "text/plain")
            problem = header_mismatch(server, request, self.headers)
            if problem is not None:
                return self.reply(400, json.dumps(response(request["id"], error=problem.error)))
            exchange = HttpExchange(self, request["id"])
            message = run(server, request, exchange)
            if exchange.streaming:
                if message is not None:
                    exchange.event(message)
            elif message is not None:
                self.reply(200, json.dumps(message))

    class HttpExchange(Exchange):
        def __init__(self, handler, request_id):
            super().__init__(request_id)
            self.handler = handler
            self.streaming = False
            self.lock = threading.Lock()

        def event(self, message):
            self.write("event: message\ndata: %s\n\n" % json.dumps(message))

        def notify(self, method, params):
            self.event({"jsonrpc": "2.0", "method": method, "params": params})

        def ping(self):
            self.write(": ping\n\n")

        def write(self, chunk):
            with self.lock:
                try:
                    if not self.streaming:
                        self.streaming = True
                        self.handler.send_response(200)
                        self.handler.send_header("Content-Type", "text/event-stream")
                        self.handler.end_headers()
                    self.handler.wfile.write(chunk.encode("utf-8"))
                    self.handler.wfile.flush()
                except OSError:
                    self.cancelled.set()

    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    httpd.daemon_threads = True
    print("http://127.0.0.1:%d/mcp" % httpd.server_address[1], flush=True)
    print("mcp stub server ready on HTTP", file=sys.stderr, flush=True)
    httpd.serve_forever()


def main():
    parser = argparse.ArgumentParser(description="Stand-in MCP server for tests")
    parser.add_argument("--http", type=int, help="serve Streamable HTTP on this port of 127.0.0.1")
    parser.add_argument("--versions", default="2026-07-28")
    parser.add_argument("--ttl-ms", type=int, default=60000)
    parser.add_argument("--token")
    args = parser.parse_args()
    server = StubServer(args.versions.split(","), args.ttl_ms)
    if args.http is None:
        serve_stdio(server)
    else:
        serve_http(server, args.http, args.token)


if __name__ == "__main__":
    main()
