#!/usr/bin/env python3
# A plain stand-in for the LLM provider HTTP APIs used by the example app and
# the tests, because no model can run here. It answers by rule, not by a model:
#   - OpenAI chat completions, with tool calls (Mistral's chat API has the same
#     shape and path), plain JSON or SSE streaming;
#   - the OpenAI realtime client-secret mint;
#   - Anthropic's messages API, plain JSON or SSE streaming.
# Rules for a chat turn: if the last message is a tool result, answer text that
# quotes it; else, if tools are offered, call one ("inspect" when offered, else
# the first) with empty arguments; else echo the last user message.
# API keys are not checked. Standard library only.
#
# Usage: python3 model_server.py [port]    (listens on 127.0.0.1, default 8089)

import json
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = ["gpt-5-mini", "gpt-realtime", "mistral-medium-latest", "claude-sonnet-4-5"]
PREFERRED_TOOL = "inspect"
QUOTE_CHARS = 200


def new_id(prefix, size=12):
    return prefix + secrets.token_hex(size)


def tokens(value):
    # Rough token estimate: about four characters per token.
    text = value if isinstance(value, str) else json.dumps(value)
    return max(1, len(text) // 4)


def text_of(content):
    # Content may be a string or a list of parts/blocks carrying "text".
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "".join(p.get("text", "") for p in content if isinstance(p, dict))
    return "" if content is None else str(content)


def quote(result):
    text = text_of(result).strip()
    return 'Done. The tool answered: "%s"' % text[:QUOTE_CHARS]


def pick_tool(names):
    return PREFERRED_TOOL if PREFERRED_TOOL in names else names[0]


def pieces(text, size=16):
    return [text[i:i + size] for i in range(0, len(text), size)] or [""]


def decide_openai(body):
    """Returns ("text", str) or ("tool", name) for an OpenAI/Mistral request."""
    messages = body.get("messages") or []
    last = messages[-1] if messages else {}
    if last.get("role") == "tool":
        return "text", quote(last.get("content"))
    names = [t.get("function", {}).get("name") for t in body.get("tools") or []]
    names = [n for n in names if n]
    if names:
        return "tool", pick_tool(names)
    users = [m for m in messages if m.get("role") == "user"]
    return "text", "Echo: " + (text_of(users[-1].get("content")) if users else "")


def decide_anthropic(body):
    """Returns ("text", str) or ("tool", name) for an Anthropic request."""
    messages = body.get("messages") or []
    last = messages[-1] if messages else {}
    content = last.get("content")
    if last.get("role") == "user" and isinstance(content, list):
        results = [b for b in content if isinstance(b, dict) and b.get("type") == "tool_result"]
        if results:
            return "text", quote(results[0].get("content"))
    names = [t.get("name") for t in body.get("tools") or [] if t.get("name")]
    if names:
        return "tool", pick_tool(names)
    users = [m for m in messages if m.get("role") == "user"]
    return "text", "Echo: " + (text_of(users[-1].get("content")) if users else "")


def openai_chat(body):
    kind, value = decide_openai(body)
    model = body.get("model") or MODELS[0]
    base = {"id": new_id("chatcmpl-"), "object": "chat.completion", "created": int(time.time()),
            "model": model, "system_fingerprint": "fp_stub"}
    message = {"role": "assistant", "content": None, "refusal": None}
    if kind == "tool":
        call = {"id": new_id("call_"), "type": "function",
                "function": {"name": value, "arguments": "{}"}}
        message["tool_calls"] = [call]
        finish, out = "tool_calls", tokens(call)
    else:
        message["content"] = value
        finish, out = "stop", tokens(value)
    prompt = tokens(body.get("messages") or []) + tokens(body.get("tools") or [])
    usage = {"prompt_tokens": prompt, "completion_tokens": out, "total_tokens": prompt + out}
    if not body.get("stream"):
        return dict(base, choices=[{"index": 0, "message": message, "logprobs": None,
                                    "finish_reason": finish}], usage=usage)

    def chunk(delta, finish_reason=None, **extra):
        choice = {"index": 0, "delta": delta, "logprobs": None, "finish_reason": finish_reason}
        return dict(base, object="chat.completion.chunk", choices=[choice], **extra)

    include_usage = (body.get("stream_options") or {}).get("include_usage")
    tail = {} if include_usage else {"usage": usage}
    chunks = [chunk({"role": "assistant", "content": ""})]
    if kind == "tool":
        call = dict(message["tool_calls"][0], index=0)
        chunks.append(chunk({"tool_calls": [call]}, finish, **tail))
    else:
        chunks += [chunk({"content": p}) for p in pieces(value)]
        chunks.append(chunk({}, finish, **tail))
    if include_usage:
        chunks.append(dict(base, object="chat.completion.chunk", choices=[], usage=usage))
    return [(None, c) for c in chunks] + [(None, "[DONE]")]


def anthropic_messages(body):
    kind, value = decide_anthropic(body)
    model = body.get("model") or MODELS[-1]
    if kind == "tool":
        block = {"type": "tool_use", "id": new_id("toolu_"), "name": value, "input": {}}
        stop, out = "tool_use", tokens(block)
    else:
        block = {"type": "text", "text": value}
        stop, out = "end_turn", tokens(value)
    prompt = tokens(body.get("messages") or []) + tokens(body.get("tools") or []) \
        + tokens(body.get("system") or "")
    usage = {"input_tokens": prompt, "output_tokens": out,
             "cache_creation_input_tokens": 0, "cache_read_input_tokens": 0}
    message = {"id": new_id("msg_"), "type": "message", "role": "assistant", "model": model,
               "content": [block], "stop_reason": stop, "stop_sequence": None, "usage": usage}
    if not body.get("stream"):
        return message
    start = dict(message, content=[], stop_reason=None, usage=dict(usage, output_tokens=1))
    events = [("message_start", {"type": "message_start", "message": start})]
    if kind == "tool":
        events.append(("content_block_start", {"type": "content_block_start", "index": 0,
                                               "content_block": block}))
        deltas = [{"type": "input_json_delta", "partial_json": "{}"}]
    else:
        events.append(("content_block_start", {"type": "content_block_start", "index": 0,
                                               "content_block": {"type": "text", "text": ""}}))
        deltas = [{"type": "text_delta", "text": p} for p in pieces(value)]
    for delta in deltas:
        events.append(("content_block_delta",
                       {"type": "content_block_delta", "index": 0, "delta": delta}))
    events.append(("content_block_stop", {"type": "content_block_stop", "index": 0}))
    events.append(("message_delta", {"type": "message_delta",
                                     "delta": {"stop_reason": stop, "stop_sequence": None},
                                     "usage": {"output_tokens": out}}))
    events.append(("message_stop", {"type": "message_stop"}))
    return events


def realtime_client_secret(body):
    # GA shape, read by the app: {"value", "expires_at", "session"}.
    session = dict(body.get("session") or {})
    session.setdefault("type", "realtime")
    session.setdefault("model", "gpt-realtime")
    return {"value": "ek_" + secrets.token_hex(16), "expires_at": int(time.time()) + 600,
            "session": session}


def realtime_session(body):
    # Beta shape: the session itself, carrying {"client_secret": {"value", "expires_at"}}.
    session = dict(body.get("session") or body)
    session.setdefault("model", "gpt-realtime")
    return dict(session, id=new_id("sess_"), object="realtime.session", client_secret={
        "value": "ek_" + secrets.token_hex(16), "expires_at": int(time.time()) + 600})


def model_list(_body):
    return {"object": "list", "data": [
        {"id": m, "object": "model", "type": "model", "created": 1700000000,
         "owned_by": "stub", "display_name": m} for m in MODELS]}


ROUTES = {
    ("POST", "/chat/completions"): openai_chat,
    ("POST", "/messages"): anthropic_messages,
    ("POST", "/realtime/client_secrets"): realtime_client_secret,
    ("POST", "/realtime/sessions"): realtime_session,
    ("GET", "/models"): model_list,
}


def route_key(method, raw_path):
    # "/v1/chat/completions" and "/chat/completions" are the same route.
    path = raw_path.split("?", 1)[0].rstrip("/") or "/"
    while path.startswith("/v1/"):
        path = path[3:]
    return method, path


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "model-stub/1"

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def handle_request(self, method):
        started = time.time()
        raw, body = self.read_body(), None
        handler = ROUTES.get(route_key(method, self.path))
        try:
            body = json.loads(raw) if raw.strip() else {}
            if not isinstance(body, dict):
                raise ValueError("body must be a JSON object")
        except ValueError as e:
            status, result = 400, {"error": {"type": "invalid_request_error", "message": str(e)}}
        else:
            if handler is None:
                status, result = 404, {"error": {"type": "not_found_error",
                                                 "message": "No route for %s %s" % (method, self.path)}}
            else:
                try:
                    status, result = 200, handler(body)
                except (AttributeError, TypeError, KeyError, IndexError) as e:
                    status, result = 400, {"error": {"type": "invalid_request_error",
                                                     "message": "Unexpected request shape: %r" % e}}
        stream = isinstance(result, list)
        if stream:
            self.send_events(result)
        else:
            self.send_json(status, result)
        sys.stderr.write("%s %s %s %d%s %s %dms\n" % (
            time.strftime("%H:%M:%S"), method, self.path, status, " stream" if stream else "",
            body.get("model", "-") if isinstance(body, dict) else "-", (time.time() - started) * 1000))

    def send_json(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_events(self, events):
        # SSE without a length: the connection closes after the last event.
        self.close_connection = True
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        for name, data in events:
            text = data if isinstance(data, str) else json.dumps(data)
            line = ("event: %s\n" % name if name else "") + "data: %s\n\n" % text
            self.wfile.write(line.encode())
            self.wfile.flush()

    def log_request(self, code="-", size="-"):
        pass  # handle_request logs one line per request

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), fmt % args))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    sys.stderr.write("model stub listening on http://127.0.0.1:%d\n" % port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
