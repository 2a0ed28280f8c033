#!/usr/bin/env python3
"""Stand-in for the app's missing PHP server (not the real one): serves /solvovio/api/ on
127.0.0.1:PORT, with state in memory from seed.json. The app's endpoints check the driver's
credentials and bearer token; the passenger's and the operator's endpoints do what the app can't.
Usage: python3 stubs/server.py PORT"""
import json, os, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

state = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json')))
for r in state['solicitudes']:
    r.update(estado='nueva', cotizaciones={})
tokens, payments, lock = {}, {}, threading.Lock()


def request_by_id(body):
    return next((r for r in state['solicitudes'] if r['id'] == int(body.get('solicitud_id', 0))), None)


def public(r):
    return {k: v for k, v in r.items() if k != 'cotizaciones'}


def confirm(r, phone, price):
    if r is None or r['estado'] != 'nueva':
        return 409, {'ok': False, 'error': 'La solicitud ya no está disponible.'}
    r.update(estado='confirmada', chofer=phone, precio=price)
    return 200, {'ok': True, 'viaje': public(r)}


def login(body, phone):
    driver = next((d for d in state['choferes'] if d['telefono'] == body.get('telefono')), None)
    if driver is None or driver['password'] != body.get('password'):
        return 401, {'ok': False}
    token = secrets.token_hex(16)
    tokens[token] = driver['telefono']
    return 200, {'ok': True, 'token': token, 'nombre': driver['nombre']}


def news(body, phone):  # open requests newest first: the app's alert looks at the first id
    open_ = [public(r) for r in reversed(state['solicitudes']) if r['estado'] == 'nueva' and phone not in r['cotizaciones']]
    trips = [public(r) for r in state['solicitudes'] if r['estado'] == 'confirmada' and r.get('chofer') == phone]
    return 200, {'ok': True, 'nuevas_solicitudes': open_, 'viaje_activo': trips[-1] if trips else None}


def quote(body, phone):
    r, price = request_by_id(body), float(body.get('precio', 0))
    if r is None or r['estado'] != 'nueva' or price <= 0:
        return 409, {'ok': False, 'error': 'No se pudo enviar el precio.'}
    r['cotizaciones'][phone] = price
    return 200, {'ok': True}


def accept_offer(body, phone):
    r = request_by_id(body)
    if r is not None and not r['oferta'] > 0:
        return 409, {'ok': False, 'error': 'El cliente no hizo una oferta.'}
    return confirm(r, phone, r and r['oferta'])


def pay(body, phone):
    if not any(p['id'] == body.get('plan_id') for p in state['planes']) or not str(body.get('comprobante', '')).strip():
        return 400, {'ok': False, 'error': 'Elige un plan y escribe el comprobante.'}
    payments[phone] = {'plan_id': body['plan_id'], 'comprobante': body['comprobante'], 'estado': 'pendiente'}
    return 200, {'ok': True, 'pago': payments[phone]}


def payment_state(body, phone):
    return 200, dict({'ok': True}, **({'pago': payments[phone]} if phone in payments else {}))


def passenger_request(body, phone):
    r = {'id': max([x['id'] for x in state['solicitudes']] + [0]) + 1, 'tipo': 'pasajero', 'origen': '', 'destino': '',
         'origen_lat': 0, 'origen_lng': 0, 'destino_lat': 0, 'destino_lng': 0, 'ruta_json': '', 'ruta_distancia_m': 0,
         'oferta': 0, 'pasajeros': 1, 'categoria_carga': ''}
    r.update({k: v for k, v in body.items() if k in r and k != 'id'}, estado='nueva', cotizaciones={})
    state['solicitudes'].append(r)
    return 200, {'ok': True, 'id': r['id']}


def passenger_accept(body, phone):
    r, driver = request_by_id(body), body.get('telefono')
    if r is None or driver not in r['cotizaciones']:
        return 404, {'ok': False, 'error': 'Ese chofer no cotizó esta solicitud.'}
    return confirm(r, driver, r['cotizaciones'][driver])


def operator_payment(body, phone):
    if body.get('telefono') not in payments or body.get('estado') not in ('aprobado', 'rechazado'):
        return 404, {'ok': False, 'error': 'No hay un pago de ese chofer, o el estado no es aprobado ni rechazado.'}
    payments[body['telefono']]['estado'] = body['estado']
    return 200, {'ok': True, 'pago': payments[body['telefono']]}


ROUTES = {  # name: (handler, needs the driver's token)
    'login_chofer.php': (login, False), 'novedades_chofer.php': (news, True), 'cotizar_solicitud.php': (quote, True),
    'aceptar_oferta.php': (accept_offer, True), 'planes.php': (lambda b, p: (200, {'ok': True, 'planes': state['planes']}), True),
    'pagar_plan.php': (pay, True), 'estado_pago.php': (payment_state, True),
    'pasajero_solicitud.php': (passenger_request, False), 'pasajero_aceptar.php': (passenger_accept, False),
    'operador_pago.php': (operator_payment, False),
}


class Handler(BaseHTTPRequestHandler):
    def handle_one(self):
        prefix, _, name = self.path.split('?')[0].rpartition('/')
        handler, auth = ROUTES.get(name, (None, False)) if prefix == '/solvovio/api' else (None, False)
        phone = tokens.get(self.headers.get('Authorization', '').removeprefix('Bearer '))
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
            with lock:
                code, reply = (404, {'ok': False, 'error': 'No existe.'}) if handler is None else \
                    (401, {'ok': False}) if auth and phone is None else handler(body, phone)
        except (ValueError, TypeError, AttributeError):
            code, reply = 400, {'ok': False, 'error': 'Solicitud mal formada.'}
        data = json.dumps(reply, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = handle_one


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
