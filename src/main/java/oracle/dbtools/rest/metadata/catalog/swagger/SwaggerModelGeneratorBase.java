package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.URITemplatePattern;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.SwaggerURIParameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

public abstract class SwaggerModelGeneratorBase implements SwaggerModelGenerator {
	private final Connection conn;
	private final JDBCStatements jdbc;
	private final JSONStreams json;
	private final Statements stmts;
	private final Statement moduleMeta;
	private final Statement autoRestMeta;
	private final ResourceModulePatterns routes;
	private final BindExtractor bindExtractor;
	private final SQLParameters sqlParams;
	protected final ORDSTypes types;
	
	private final static String MODULE_META =
			"select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
					"m.id module_id, m.name, m.uri_prefix, m.comments, m.status," +
					"t.uri_template, t.priority, t.etag_type, t.etag_query, t.comments template_comments," +
					"h.id handler_id, h.source_type, h.method, h.mimes_allowed, h.comments handler_comments, h.source, " +
					"cursor (select p.name, p.bind_variable_name, p.source_type, p.access_method, p.param_type, p.comments parameter_comments " +
					"from ORDS_METADATA.user_ords_parameters p where p.handler_id = h.id) params " +
                    "from ORDS_METADATA.user_ords_handlers h, ORDS_METADATA.user_ords_modules m, ORDS_METADATA.user_ords_templates t " +
					"where  h.template_id = t.id and m.id = t.module_id and   m.status = 'PUBLISHED' and m.uri_prefix = :uri_prefix " +
                    "order by m.id, t.id";

	private final static String AUTO_REST_META =
			"select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ s.*, "+
					"CURSOR( select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ "+
					"m.\"PARSING_MEMBER\", "+
					"m.\"MEMBER_ALIAS\", "+
					"m.\"TYPE\", "+
					"m.\"VISIBLE\", "+
					"m.\"ORDER\" "+
					"from ORDS_METADATA.user_ords_obj_members m where m.object_id = s.module_id order by m.\"ORDER\") params  "+
					"from ORDS_METADATA.user_ords_services s WHERE s.base_path like :uri_prefix";

	public SwaggerModelGeneratorBase(Connection conn,
																	 JDBCStatements jdbc,
																	 Statements stmts,
																	 JSONStreams json,
																	 ResourceModulePatterns routes,
																	 BindExtractor bindExtractor,
																	 SQLParameters sqlParams,
																	 ORDSTypes types) {
		this.conn = conn;
		this.jdbc = jdbc;
		this.stmts = stmts;
		this.moduleMeta = stmts.query().append(MODULE_META).parameter("name", String.class).build();
		this.autoRestMeta = stmts.query().append(AUTO_REST_META).parameter("name", String.class).build();
		this.json = json;
		this.routes = routes;
		this.bindExtractor = bindExtractor;
		this.sqlParams = sqlParams;
		this.types = types;
	}

	// Only used for converting ORDS paths
	public SwaggerModelGeneratorBase(ResourceModulePatterns routes, JSONStreams json) {
		this.conn = null;
		this.jdbc = null;
		this.stmts = null;
		this.moduleMeta = null;
		this.autoRestMeta = null;
		this.json = json;
		this.routes = routes;
		this.bindExtractor = new BindExtractorImpl();
		this.sqlParams = null;
		this.types = new ORDSTypes();
	}

	/**
	 * Metadata handler for SwaggerModelGeneratorBase. Outputs Swagger in JSON format.
	 *
	 * @param request
	 * @param response
	 * @param path
	 */
	@Override
	public void handleMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
		String modulePrefix = path;
		try (BindableQuery query = jdbc.query(conn, moduleMeta)) {
			ImmutableMap<String, Object> parameters = Immutables.maps().builder().add("uri_prefix",
					modulePrefix).build();
			query.bind(parameters);
			try (ResultSet rs = query.executeQuery()) {
				if (rs.next()) { //we have a module from REST Data Services
					generateOpenAPI(request, response, rs);
				} else {
					Closeables.close(rs, query); //force close resources before running the second query
					try (BindableQuery autoRestQuery = jdbc.query(conn, autoRestMeta)) {
						ImmutableMap<String, Object> autoRESTparameters = Immutables.maps().builder().add("uri_prefix",
								modulePrefix).build();
						autoRestQuery.bind(autoRESTparameters);
						try (ResultSet autoRestRS = autoRestQuery.executeQuery()) {
							if (autoRestRS.next()) { //we have a a resource module object from DB resources
								generateAutoRESTOpenAPI(request, response, autoRestRS);
							} else {
								throw new NotFoundException();
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			throw new InternalServerException(e);
		}

	}

    /**
     * Asks the SwaggerModelGeneratorBase objects whether it can handle the request or not
     *
     * @param request The request to evaluate
     *
     */
    @Override
    public abstract boolean canTransformRequest(HttpServletRequest request);

	/**
	 * SwaggerModelGeneratorBase function to verify if the client has verified the accepted client type
	 * @param request
	 * @param accepted
	 * @return
	 */
	protected boolean isAccepted(HttpServletRequest request, String accepted){
		if(accepted == null){
			return true;
		}
		boolean isAcceptedByClient = false;
		Enumeration<String> accepts = request.getHeaders("Accept");
		if(accepts != null){
			String acceptedType = accepted.replace(" ","");
			while(accepts.hasMoreElements()){
				String currentAcceptCandidate = accepts.nextElement().replace(" ","");
				if(acceptedType.equalsIgnoreCase(currentAcceptCandidate)){
					isAcceptedByClient = true;
					break;
				}
				for (String candidate : currentAcceptCandidate.split(",")) {
					if(acceptedType.equalsIgnoreCase(candidate.replaceAll("(?i);q=[^;]*", ""))){
						isAcceptedByClient = true;
					}
				}
				if(isAcceptedByClient){
					break;
				}
			}
		}
		return isAcceptedByClient;
	}

	/**
	 * Constructs the Module structure out of a ResultSet meta data extract of the module,
	 * and then proceeds to transform the Module structure into JSON Swagger while outputting to the Response object received as parameter
	 *
	 * @param request
	 * @param response
	 * @param rs
	 */
	public void generateOpenAPI(HttpServletRequest request, HttpServletResponse response, ResultSet rs) {
		Module module = null;
		try {
			while (true) {
				if (module == null) {
					module = new Module();
					module.name = rs.getString("name");
					module.prefix = rs.getString("uri_prefix");
					module.comments = rs.getString("comments");
					module.status = rs.getString("status");
				}

				String tentativeTemplatePath = rs.getString("uri_template");
				if (((tentativeTemplatePath != null) && (module.getTemplates().get(tentativeTemplatePath) == null))) {
					Template template = new Template();
					template.uriTemplate = tentativeTemplatePath;
					template.priority = rs.getInt("priority");
					template.etagType = rs.getString("etag_type");
					template.etagQuery = rs.getString("etag_query");
					template.comments = rs.getString("template_comments");
					module.getTemplates().put(tentativeTemplatePath, template);
				}

				if (tentativeTemplatePath != null) {
					Template template = module.getTemplates().get(tentativeTemplatePath);
					Handler handler = new Handler();
					handler.id = rs.getInt("handler_id");
					handler.method = rs.getString("method");
					handler.mimesAllowed = rs.getString("mimes_allowed");
					handler.comments = rs.getString("handler_comments");
					handler.sourceType = rs.getString("source_type");

					Clob clob = null;
					try {
						StringBuilder ce = new StringBuilder();
						clob = rs.getClob("source");
						Reader stream = clob.getCharacterStream();

						StreamCopy.drain(stream, ce);
						handler.source = ce.toString();
						if (handler.sourceType.startsWith("json")) {
							List<Parameter> parametersFromQuery = sqlParams.getSQLParameters(handler.source);
							for (Parameter param : parametersFromQuery) {
								handler.parameters.put(param.bindName, param);
							}
						}
					} catch (SQLException e) {
						throw e;
					} finally {
						if (clob != null) {
							clob.free();
						}
					}

					template.handlers.add(handler);

					try (ResultSet paramsRs = (ResultSet) rs.getObject("params")) {
						while (paramsRs.next()) {
							Parameter param = new Parameter();
							param.name = paramsRs.getString("name");
							param.bindName = paramsRs.getString("bind_variable_name");
							param.sourceType = paramsRs.getString("source_type");
							param.paramType = paramsRs.getString("param_type");
							param.accessMethod = paramsRs.getString("access_method");
							param.comments = paramsRs.getString("parameter_comments");
							param.order = handler.parameters.size();

							handler.parameters.put(param.bindName, param);
						}
					}

					List<Bind> binds = bindExtractor.getBinds(handler.source);
					for (Bind bind : binds) {
						String bindCandidate = bind.getName();
						boolean exists = handler.parameters.containsKey(bindCandidate);

						if (!exists) {
							Parameter param = new Parameter();
							param.bindName = bindCandidate;
							param.name = bindCandidate;
							param.comments = "Implicit parameter";
							param.paramType = "string";

							if (handler.method.equalsIgnoreCase("GET")) {
								param.sourceType = "query";
							} else {
								param.sourceType = "body";
							}
							param.accessMethod = "IN";
							param.implicit = true;
							param.order = handler.parameters.size();

							handler.parameters.put(param.bindName, param);
						}
					}

				}

				if (rs.next() == false) {
					break;
				}
			}

			writeJSONSwagger(request, response, module);

		} catch (JSONIOException | SQLException | IOException e) {
			throw new InternalServerException(e);
		}
	}

	private void generateAutoRESTOpenAPI(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
		Module module = null;
		Map<String, Parameter> autoRESTParameters = null;
		try {
			while (true) {
				if (module == null) {
					module = new Module();
					module.name = rs.getString("name");
					module.prefix = rs.getString("base_path");
					module.status = rs.getString("status");
					module.isAutoREST = true;
				}

				//Figure out the URI Patterns of the meta data object extract record,
				//get the template for that pattern and construct the Handlers
				String tentativeTemplatePath = rs.getString("pattern");
				if ("." .equals(tentativeTemplatePath)) {
					tentativeTemplatePath = "";
				}
				if (((tentativeTemplatePath != null) && (module.getTemplates().get(tentativeTemplatePath) == null))) {
					Template template = new Template();
					template.uriTemplate = tentativeTemplatePath;
					module.getTemplates().put(tentativeTemplatePath, template);
				}

				if (tentativeTemplatePath != null) {
					Template template = module.getTemplates().get(tentativeTemplatePath);
					Handler handler = new Handler();

					handler.method = rs.getString("method");
					handler.sourceType = rs.getString("source_type");
					boolean isBatchLoad = "object/action;type=batch".equals(handler.sourceType);
					if (isBatchLoad) { //we are actually doing a POST
						handler.mimesAllowed = "text/csv";
					}

					if (!"DELETE".equals(handler.method) || !"".equals(template.uriTemplate)) { //not a DELETE, or if so, not a DELETE on a resource module - should be excluded from Swagger Metadata for ambiguity, will work JAX-RX-wise
						template.handlers.add(handler);

						if (("POST".equals(handler.method) && !isBatchLoad) || "PUT".equals(handler.method)) {
							if (autoRESTParameters != null) {
								handler.parameters.putAll(autoRESTParameters);
							} else {
								try (ResultSet paramsRs = (ResultSet) rs.getObject("params")) {
									while (paramsRs.next()) {
										Parameter param = new Parameter();
										param.name = paramsRs.getString("parsing_member").toLowerCase();
										param.bindName = paramsRs.getString("member_alias").toLowerCase();
										param.sourceType = "BODY";
										param.paramType = paramsRs.getString("type");
										param.order = paramsRs.getInt("order");
										param.accessMethod = "IN";
										handler.parameters.put(param.bindName, param);
									}
									autoRESTParameters = new HashMap<>();
									autoRESTParameters.putAll(handler.parameters);
								}
							}
						}

						if ("POST".equals(handler.method) && isBatchLoad) { //manually create a single string parameter for Swagger providing UI, this is handled on the JAX-RX side as well
							Parameter param = new Parameter();
							param.name = "batch_payload";
							param.bindName = "batch_payload";
							param.sourceType = "BODY";
							param.paramType = "string";
							param.accessMethod = "IN";
							handler.parameters.put(param.bindName, param);
						}
					}
				}

				if (rs.next() == false) {
					break;
				}
			}
			writeJSONSwagger(request, response, module);
		} catch (JSONIOException | SQLException e) {
			throw new InternalServerException(e);
		}
	}

	/**
	 * Verifies if a SwaggerGenerator object has body parameters in the provided Handler
	 * @param handler
	 * @return
	 */
	protected boolean hasBodyParameters(Handler handler) {
		if ((handler == null) || handler.parameters.isEmpty()) {
			return false;
		}

		for (String key : handler.parameters.keySet()) {
			Parameter p = handler.parameters.get(key);
			if (p.sourceType.equalsIgnoreCase("body")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the Swagger Metadata version, 2.0
	 * @param json
	 */
	protected void addStandardVersion(JSONWriter json) {
		json.property("swagger", "2.0");
	}

	/**
	 * Provides information about the REST Data Service
	 * @param json
	 * @param module
	 * @param request
	 */
	protected void addServerInformation(JSONWriter json, Module module, HttpServletRequest request) {
		json.propertyName("info");
		json.startObject();

		json.property("title", "ORDS generated API for " + module.name);
		includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(module.comments));
		json.property("version", "1.0.0");

		json.endObject();

		String uri = request.getRequestURL().toString();
		String contextPath = request.getContextPath();
		String scheme = request.getScheme();
		int hostEnd = contextPath.isEmpty() ? uri.indexOf("/", uri.indexOf("://") + 3) : uri.indexOf(contextPath);
		String host = uri.substring(0, hostEnd).replaceFirst(scheme + "://", "");

		json.property("host", host);
		String basePath = contextPath;
		if (module.prefix.endsWith("/")) {
			basePath += module.prefix.substring(0, module.prefix.length() - 1);
		} else {
			basePath += module.prefix;
		}
		json.property("basePath", basePath);

		json.propertyName("schemes");
		json.startArray();
		json.value(request.getScheme());
		json.endArray();

		json.propertyName("produces");
		json.startArray();
		json.value("application/json");
		json.endArray();
	}

	/**
	 * Writes the complete Swagger file in JSON format.
	 * @param request
	 * @param response
	 * @param module
	 * @throws JSONIOException
	 * @throws IOException
	 */
	@Override
	public void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, Module module) throws JSONIOException, IOException {
		TreeSet<String> definitions = new TreeSet<>();
		List<Payload> payloads = new ArrayList<>();

		setResponseContentType(response);
		JSONWriter json = this.json.jsonWriter(response.getWriter());
		json.startObject();

		//swagger version & server info
		addStandardVersion(json);
		addServerInformation(json, module, request);

		//write paths
		json.propertyName("paths");
		json.startObject();
		appendSwaggerInformationToModule(module); //writes the transformed ORDS templates and handlers
		List<String> consumesOpenAPI3 = new ArrayList<>(); // JSON consumes at the global level if OpenAPI 3
		for (Template template : module.getTemplates().values()) {
			String pattern = "";

			if ((template.uriTemplate != null) && template.uriTemplate.startsWith("/")) { //ORDS uses "." or "" for global patterns, we are using "/"
				pattern = template.uriTemplate;
			} else {
				pattern = "/" + template.uriTemplate;
			}


			json.propertyName(pattern);
			json.startObject();

			for (Handler handler : template.handlers) {
				TreeSet<Parameter> payload = new TreeSet<>(); //POST / PUT Payloads

				json.propertyName(handler.method.toLowerCase());
				json.startObject();

				String handlerDescription = getMethodDescription(handler, module);
				json.property("description", handlerDescription);

				if(shouldWriteProduces()) {
                    // produces per OpenAPI 2 spec.
                    String produces = getOpenAPIMime(handler.sourceType, handler.source);
                    if (produces != null) {
                        json.propertyName("produces");
                        json.startArray();
                        json.value(produces);
                        json.endArray();
                    }
                }

				json.propertyName("responses");
				writeResponses(json, handler, definitions, module);

				List<String> consumes = getOpenAPIConsumes(handler.mimesAllowed);
				if (!"GET".equalsIgnoreCase(handler.method)) {
					consumesOpenAPI3.addAll(consumes); // Add to Global level
					writeConsumes(json, consumes); // Add to Path level
				}

				writeRequestBodyParameters(json, module, handler, definitions, payloads, payload, consumes);

				json.endObject(); //end Handler
			}

			json.endObject(); //end Template

		}
		json.endObject(); //end paths

	    writeDefinitions(json, definitions, payloads, consumesOpenAPI3);
		json.endObject(); //end root
	}

	/**
	 * Set response ContentType per Swagger 2.0 spec
	 *
	 * @param response
	 */
	protected abstract void setResponseContentType(HttpServletResponse response);

	/**
	 * Flag for writing the "produces" property.
	 * OpenAPI 2.0 spec requires "produces" to be a collection.
	 */
	protected boolean shouldWriteProduces() {
		return true;
	}

	/**
	 * Writes the request body parameters (body and/or query?)
	 * @param json
	 * @param module
	 * @param handler
	 * @param definitions
	 * @param payloads
	 * @param payload
	 * @param consumes
	 */
	protected void writeRequestBodyParameters(JSONWriter json, Module module, Handler handler, TreeSet<String> definitions, List<Payload> payloads, TreeSet<Parameter> payload, List<String> consumes) {
		/*
			Used by payloads to generate names like ITEM, ITEM_2, ITEM_3 ...
			Keep in mind BATCH payloads do NOT have any increments.
		 */
		Integer payloadId = payloads.size() + 1;

		if (handler.parameters.isEmpty() == false) {
			json.propertyName("parameters");
			json.startArray();

			List<Parameter> implicit = new ArrayList<>();
			Boolean hasImplicitBodyParams = false, hasExplicitBodyParams = false;
			Boolean hasURIParams = true;

			for (Parameter param : handler.parameters.values()) {
				if ((param.implicit == true) && ((param.implicit == true) && (param.sourceType.equals("query") == false))) {
					if ((param.implicit == true) && ("IN".equalsIgnoreCase(param.accessMethod)) && "body".equalsIgnoreCase(param.sourceType)) { //implicit body parameter
						hasImplicitBodyParams = true;
						implicit.add(param);
					} else if ((param.implicit == true) && ("IN".equalsIgnoreCase(param.accessMethod)) && "URI".equalsIgnoreCase(param.sourceType)) { //implicit URI parameter
						hasURIParams = true;
						implicit.add(param);
					}
				} else {
					if (param.accessMethod.equals("IN")) {
						if (param.implicit == true) { //implicit param
							hasImplicitBodyParams = true;
							implicit.add(param);
						} else {
							hasExplicitBodyParams = true;
							payload.add(param);
							if (types.isSimpleType(param) == false) {
								definitions.add(param.paramType);
							}
						}
					}
				}
			}

			if (hasImplicitBodyParams || hasExplicitBodyParams || hasURIParams) {
				boolean shouldWritePayload = (("GET".equalsIgnoreCase(handler.method) == false) && hasBodyParameters(handler));

				for (Parameter impl : implicit) {
					if ((impl.sourceType.equalsIgnoreCase("body") || impl.sourceType.equalsIgnoreCase("uri") || impl.sourceType.equalsIgnoreCase("query"))) {
						if (shouldWritePayload && (impl.sourceType.equalsIgnoreCase("uri") == false)) {
							payload.add(impl);
						} else {
							json.startObject();
							String in = getOpenAPIIn(impl, handler);
							json.property("name", impl.name);
							json.property("in", in);
							if ("path".equals(in)) {
								json.propertyName("required");
								json.value(true);
							}

							json.property("type", "string");
							if ((impl.comments != null) && (impl.comments.length() > 0)) { // a description must not be empty
								json.property("description", Text.escapeHtml(impl.comments));
							} else {
								json.property("description", "implicit");
							}

							includeIfExists(json, "pattern", impl.pattern);

							json.endObject();
						}
					}
				}

				for (Parameter expl : payload) {
					if ((expl.sourceType.equalsIgnoreCase("body") || expl.sourceType.equalsIgnoreCase("uri"))) { // generate the payload
						if (shouldWritePayload) {
							continue;
						} else { // write individual parameters
							if (expl.accessMethod.equalsIgnoreCase("IN") && expl.sourceType.equalsIgnoreCase("URI")) {
								json.startObject();
								json.property("name", expl.name);
								includeIfExists(json, "in", getOpenAPIIn(expl, handler));
								includeIfExists(json, "type", getOpenAPIType(expl.paramType));
								includeIfExists(json,"pattern", types.getSimpleTypePattern(expl.paramType));
								json.propertyName("required");
								json.value(true);
								json.endObject();

								continue;
							}

							if (types.isSimpleType(expl)) {
								json.startObject();
								json.property("name", expl.name);

								includeIfExists(json, "type", getOpenAPIType(expl.paramType));
								includeIfExists(json, "in", getOpenAPIIn(expl, handler));
								includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));
							} else {
								json.startObject();
								json.propertyName(expl.name);
								json.startObject();
								json.property("$ref", getDefinitionsPrefix() + expl.paramType);
							}

							json.endObject();
						}
					} else { // "Native" parameter in the Swagger meaning "query", "header", "path"
						if (types.isSimpleType(expl)) {
							json.startObject();
							json.property("name", expl.name);
							includeIfExists(json, "in", getOpenAPIIn(expl, handler));
							includeIfExists(json, "type", getOpenAPIType(expl.paramType));
							includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));
							json.propertyName("required");
							json.value(true);
							json.endObject();
						} else {
							json.startObject();
							json.propertyName(expl.name);
							json.startObject();
							json.property("$ref", getDefinitionsPrefix() + expl.paramType);
							json.endObject();
							json.endObject();
						}
					}
				}

				if (shouldWritePayload && (handler.parameters.isEmpty() == false)) {
					StringBuilder payloadName = new StringBuilder(module.name);
					payloadName.append("_");
					boolean isBatchLoad = "object/action;type=batch".contentEquals(handler.sourceType);
					if (isBatchLoad) {
						payloadName.append("BATCHLOAD");
					} else {
						payloadName.append("ITEM");
					}

					/*
						Identical payloads are decorated in the definitions node only once:
						an equal candidate already in `payloads` is reused.

						Batch payloads are never added and do NOT get the increment.
					 */
					if (payloadId > 1)
						payloadName.append("_").append(payloadId);
					Payload candidate = new Payload(handler, payload, payloadName.toString());

					if (payloads.contains(candidate)) {
						candidate = payloads.get(payloads.indexOf(candidate));
					} else {
						if (!isBatchLoad) {
							payloads.add(candidate);
							payloadId += 1;
						}
					}

					json.startObject();
					json.property("name", "payload");
					json.property("in", "body");
					json.propertyName("required");
					json.value(true);

					json.propertyName("schema");
					json.startObject();

					if (!isBatchLoad) {
						json.property("$ref", getDefinitionsPrefix() + candidate.name);
					}
					json.endObject();
					json.endObject();
				}
			}
			json.endArray();
		}
	}

	/**
	 * Swagger Response status codes depending on handler type
	 * @param handler
	 * @return
	 */
	public List<Pair<Integer, String>> getResponseStati(Handler handler) {
		List<Pair<Integer, String>> stati = new ArrayList<>();

		if ("POST".equalsIgnoreCase(handler.method)) {
			if (handler.sourceType.equals("object/action;type=batch")) {
				stati.add(Pair.pair(200, "The status of the processed records."));
			} else {
				stati.add(Pair.pair(201, "The successfully created record."));
			}

		} else if ("DELETE".equalsIgnoreCase(handler.method)) {
			stati.add(Pair.pair(204, "Deleted result."));
		} else if ("PUT".equalsIgnoreCase(handler.method)) {
			stati.add(Pair.pair(201, "The successfully created record."));
			stati.add(Pair.pair(200, "The successfully updated record."));
		} else {
			stati.add(Pair.pair(200, "The queried record."));
		}

		return stati;
	}

	/**
	 * Retrieves the Handler method
	 * @param handler
	 * @param module
	 * @return
	 */
	private String getMethodDescription(Handler handler, Module module) {
		if (!NullOrEmpty.nullOrEmpty(handler.comments))
			return Text.escapeHtmlKeepMarkdown(handler.comments);

		StringBuilder desc = new StringBuilder("");
		if ("GET".equalsIgnoreCase(handler.method)) {
			if (handler.sourceType.endsWith("collection")) {
				desc.append("Retrieve records from ");
			} else {
				desc.append("Retrieve a record from ");
			}
		} else if ("POST".equalsIgnoreCase(handler.method)) {
			if (handler.sourceType.equals("object/action;type=batch")) {
				desc.append("Create new records on ");
			} else {
				desc.append("Create a new record on ");
			}
		} else if ("PUT".equalsIgnoreCase(handler.method)) {
			desc.append("Create or update a record on ");
		} else if ("DELETE".equalsIgnoreCase(handler.method)) {
			desc.append("Remove a record from ");
		}

		desc.append(module.name);
		return Text.escapeHtmlKeepMarkdown(desc.toString());
	}

	protected void writeStatusContentEnd(JSONWriter json) {
		// Hook for subclasses to override
	}

	protected void writeStatusContentStart(JSONWriter json) {
		// Hook for subclasses to override
	}

	/**
	 * Writes the Swagger Handler status
	 * @param json
	 * @param handler
	 * @param definitions
	 * @param status
	 * @param module
	 */
	public void writeStatus(JSONWriter json, Handler handler, TreeSet<String> definitions, Pair<Integer, String> status, Module module) {
		json.propertyName(status.first().toString());
		json.startObject();
		json.property("description", status.second());
		writeStatusContentStart(json);
		json.propertyName("schema");
		json.startObject();
		boolean isBatch = ("object/action;type=batch".equals(handler.sourceType));
		if (module.isAutoREST && handler.parameters.size() > 0) {
			if (isBatch) {
				json.property("type", "string");
			} else {
				json.property("$ref", getDefinitionsPrefix() + module.name + "_ITEM");
			}
		} else if (module.isAutoREST && (handler.parameters.size() == 0) && ("GET".equals(handler.method))) { //resource module collection
			json.property("type", "object");
			json.propertyName("properties");
			json.startObject();
			json.propertyName("items");
			json.startObject();
			json.property("type", "array");
			json.propertyName("items");
			json.startObject();
			json.property("$ref", getDefinitionsPrefix() + module.name + "_ITEM");
			json.endObject();
			json.endObject();
			json.endObject();
		} else {
			json.property("type", "object");
			json.propertyName("properties");
			json.startObject();
			boolean isJSONCollection = "GET".equals(handler.method) &&
					"json/collection".equalsIgnoreCase(handler.sourceType);
			if (isJSONCollection) {
				json.propertyName("items");
				json.startObject();
				json.property("type", "array");
				json.propertyName("items");
				json.startObject();
				json.property("type", "object");
				json.propertyName("properties");
				json.startObject();
			}
			for (Parameter param : handler.parameters.values()) {
				if (!types.isExcludedComplexType(param)) {
					if (param.implicit == true) {
						continue;
					}

					if (param.sourceType.equalsIgnoreCase("RESPONSE") && param.accessMethod.equals("OUT")) {
						json.propertyName(param.name);
						if (types.isSimpleType(param) == false) {
							json.startObject();
							json.property("$ref", getDefinitionsPrefix() + param.paramType);
							json.endObject();
							definitions.add(param.paramType);
						} else {
							json.startObject();
							json.property("type", getOpenAPIType(param.paramType));
							json.endObject();
						}
					}
				}
			}
			if (isJSONCollection) {
				json.endObject();
				json.endObject();
				json.endObject();
			}
			json.endObject();

		}
		json.endObject(); //end Schema
		writeStatusContentEnd(json);
		json.endObject(); //end Status
	}

	/**
	 * Writes the Handler responses to Swagger json file stream
	 * @param json
	 * @param handler
	 * @param definitions
	 * @param module
	 */
	public void writeResponses(JSONWriter json, Handler handler, TreeSet<String> definitions, Module module) {
		json.startObject();

		List<Pair<Integer, String>> stati = getResponseStati(handler);

		for (Pair<Integer, String> status : stati) {
			writeStatus(json, handler, definitions, status, module);
		}

		json.endObject();
	}

	/**
	 * Creates the OpenAPI version of the API, specifies route patterns, payloads etc
	 * @param module
	 */
	private void appendSwaggerInformationToModule(Module module) {
		Map<String, Template> newTemplates = new TreeMap<>();
		for (Template template : module.getTemplates().values()) {
			TransformedURIEntity entity = transformToOpenAPIUri(template.uriTemplate); //transform "some_app/emp/:id" -> "some_app/emp/{id}"
			List<SwaggerURIParameter> uriParams = entity.getParameters();
			List<String> uris = entity.getURIs();

			int uriIndex = 0;
			template.uriTemplate = uris.get(uriIndex); //updated uriTemplate as Swagger pattern used in OpenAPI
			newTemplates.put(template.uriTemplate, template);

			//Create copies for each of the remaining URIs for the request to serve (e.g. optional parameters)
			for (int i = 1; i < uris.size(); i++) {
				Template copy = template.deepCopy();
				copy.uriTemplate = uris.get(i);
				appendSwaggerParametersToModel(uriParams, copy);
				newTemplates.put(copy.uriTemplate, copy);
			}
			//Process with the first discovered URI
			appendSwaggerParametersToModel(uriParams, template);
		}
		module.setTemplates(newTemplates);
	}

	/**
	 * Constructs Swagger parameters to the module entity from a Swagger URI
	 * @param uriParams
	 * @param template
	 */
	private void appendSwaggerParametersToModel(List<SwaggerURIParameter> uriParams, Template template) {
		//Append all the SwaggerURIParameters to the module
		//models parameters
		for (SwaggerURIParameter param : uriParams) {	//for every possible URI parameter / compound parameter
			if (template.uriTemplate.contains("{" + param.getName() + "}")) { //check if this URI contains it // we are handling all the patterns for a single resource template
				for (Handler handler : template.handlers) { //get the handlers
					if (param.names != null) {
						for (String item : param.names) { //clean any compounds that may deceptively be present from source
							handler.parameters.remove(item);
						}
					}
					Parameter p = new Parameter();
					p.name = param.getName();
					p.bindName = param.getName();
					p.accessMethod = "IN";
					p.implicit = true;
					p.paramType = "STRING";
					p.sourceType = "URI";
					p.pattern = param.getPattern();
					p.order = handler.parameters.size();
					p.comments = "";
					if(param.names != null) {
						for (String compoundEntry : param.names) {
							p.comments += compoundEntry + ",";
						}
						if (p.comments != null && p.comments.length() > 1) { //get rid of last comma
							p.comments = p.comments.substring(0, p.comments.length() - 1);
						}
					}
					handler.parameters.put(param.getName(), p); //add the URI parameter, conforming to OpenAPI spec
				}
			}
		}
	}


	/**
	 * Writes definitions if OpenAPI version 2.0 is used
	 *
	 * @param json the JSON Writer
	 * @param rawOracleTypes the raw Oracle type names (will be converted to OpenAPI at a later step)
	 * @param payloads the payloads that are needed for this data endpoint
	 * @param consumes global "consumes" property for OpenAPI 3
	 *
	 */
	protected void writeDefinitions(JSONWriter json, Set<String> rawOracleTypes,  List<Payload> payloads, List<String> consumes) {
		if(skipDefinitions(rawOracleTypes, payloads)) {
			return;
		}

		json.propertyName("definitions");
		json.startObject();

		writeDefinitionsAndPayloads(json, rawOracleTypes, payloads);
		writeBodies(json, payloads, consumes);

		json.endObject();

	}

	/**
	 * Flag for skipping definitions since not all OpenAPI versions will include this.
	 *
	 * @param rawOracleTypes
	 * @param payloads
	 * @return
	 */
	protected boolean skipDefinitions(Set<String> rawOracleTypes, List<Payload> payloads) {
		if ((rawOracleTypes != null && rawOracleTypes.size() > 0) || (payloads != null && payloads.size() > 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Writes all definitions and payloads by iterating over all parameters mapping
	 * Oracle type to that of OpenAPI.
	 *
	 * @param json
	 * @param rawOracleTypes
	 * @param payloads
	 */
	protected void writeDefinitionsAndPayloads(JSONWriter json, Set<String> rawOracleTypes, List<Payload> payloads) {
		//write the definition of non-simple types (>ORDS internal type<_ITEM or >RPC parameter type<)>
		for (Payload payload : payloads) {
			for (Parameter param : payload.parameters) { //collect tertiary complex types
				rawOracleTypes.add(types.normalizeComplexType(param.paramType.toUpperCase()));
			}
		}

		for (String type : rawOracleTypes) {
			String normalizedType = types.normalizeComplexType(type);
			if (!types.isExcludedComplexType(normalizedType)) {
				json.propertyName(normalizedType); //>ORDS internal type<_ITEM or >RPC parameter type<)
				types.handleComplexOutType(json, normalizedType);
			}
		}

		for (Payload payload : payloads) {
			writePayloadDefinition(json, payload);
		}
	}

	/**
	 * Writes OpenAPI "body" definitions.  Override if OpenAPI spec has this.
	 * @param json
	 * @param payloads
	 * @param consumes
	 */
	protected void writeBodies(JSONWriter json, List<Payload> payloads, List<String> consumes) {
		// Empty base implementation
	}

	/**
	 * Writes the payload definition, object input.
	 * @param json
	 * @param payload
	 */
	private void writePayloadDefinition(JSONWriter json, Payload payload) {
		if (payload == null) {
			return;
		}

		TreeSet<Parameter> params = payload.parameters;
		if ((params != null) && (params.size() > 0)) {
			json.propertyName(payload.name);
			json.startObject();
			json.propertyName("properties");
			json.startObject();

			for (Parameter param : params) {
				if (types.isExcludedComplexType(param)) {
					continue;
				}

				json.propertyName(param.name);
				if (types.isSimpleType(param)) {
					json.startObject();
					includeIfExists(json, "type", getOpenAPIType(param.paramType));
					includeIfExists(json, "pattern", types.getSimpleTypePattern(param.paramType));
					json.endObject();
				} else {
					json.startObject();
					json.property("$ref", getDefinitionsPrefix() + types.normalizeComplexType(param.paramType.toUpperCase()));  // Convert from nested JSON type to internal ORDS
					// type mapped to a logical type
					json.endObject();
				}
			}

			json.endObject();
			json.endObject();
		}
	}

	/**
	 * Definitions prefix is the JSON node hierarchy where shared type models and complex type
	 * hierarchies are place to avoid "unrolling" of the same complex type multiple times
	 * @return
	 */
	protected String getDefinitionsPrefix() {
		return "#/definitions/";
	}

	/**
	 * Returns MIMES specifying which body content types can be read by the server
	 * @param mimesAllowed
	 * @return
	 */
	private List<String> getOpenAPIConsumes(String mimesAllowed) {
		List<String> consumes = new ArrayList<>();
		if ((mimesAllowed == null) || (mimesAllowed.length() == 0)) {
			return consumes;
		}

		String[] mimes = mimesAllowed.split(",");
		for (int i = 0; i < mimes.length; i++) {
			consumes.add(mimes[i].trim());
		}

		return consumes;
	}

	/**
	 * Writes the "consumes" JSON Swagger metadata field
	 *
	 * @param json
	 * @param consumes
	 */
	protected void writeConsumes(JSONWriter json, List<String> consumes) {
		if (consumes == null || consumes.size() <= 0) {
			return;
		}
		json.propertyName("consumes");
		json.startArray();
		for (String mime : consumes) {
			json.value(mime);
		}
		json.endArray();
	}

	/**
	 * Returns mime specifier for Swagger meta data depending on resource handler type
	 * @param sourceType
	 * @param source
	 * @return
	 */
	private String getOpenAPIMime(String sourceType, String source) {
		String type = ContentTypes.JSON.mediaType();
		if (sourceType == null) {
			return type;
		}

		if ("plsql/block".equalsIgnoreCase(sourceType)) {
			return null;
		} else if ("csv/query".equalsIgnoreCase(sourceType)) {
			return ContentTypes.CSV.mediaType();
		} else if ("resource/lob".equalsIgnoreCase(sourceType)) {
			Statement st = stmts.query().append(source).build();
			try (BindableQuery query = jdbc.query(conn, st)) {
				try (ResultSet rs = query.executeQuery()) {
					rs.next(); //only the first record is read
					return rs.getString(1);
				}
			} catch (SQLException e) {
				return ContentTypes.UNKNOWN.mediaType();
			}
		} else if ("object/action;type=batch".equalsIgnoreCase(sourceType)) {
			return "text/plain";
		}
		return type;
	}

	/**
	 * Creates OpenAPI approximations of ORDS URI path parameters
	 * @param inputURI
	 * @return
	 */
	@Override
	public TransformedURIEntity transformToOpenAPIUri(String inputURI) {
		String transformed = ""; //.../{ord1}_{ord2}
		Integer compoundCounter = 1;
		String COMPOUND_PREFIX = "compound_";
		TransformedURIEntity uriEntity = new TransformedURIEntity(); //Swagger parameters + URI list
		List<SwaggerURIParameter> uriParameters = uriEntity.getParameters();
		List<String> uris = uriEntity.getURIs();
		RoutePattern compiledPattern = routes.servicePattern("", inputURI, 1);

		if (inputURI.length() > 0) {
			transformed = "/";
		}

		uris.add(transformed);

		if (compiledPattern instanceof URITemplatePattern) {
			uris.set(0, inputURI);
			return uriEntity;
		} else {
			for (PathToken token : compiledPattern.tokens()) {
				PathToken.Type type = token.type();

				if (PathToken.Type.PARAMETER.equals(type)) {
					String name = token.name();
					SwaggerURIParameter tempParameter =
							new SwaggerURIParameter(name, type, token.modifier());

					RoutePattern.ParameterModifier modifier = token.modifier();
					if (RoutePattern.ParameterModifier.OPTIONAL.equals(modifier)) { //Append two URI patterns now
						appendToURIs(uris, "{" + name + "}", true);
					} else { //Normal tokens, only one URI to serve now
						appendToURIs(uris, "{" + name + "}");
					}
					uriParameters.add(tempParameter);
				} else if (PathToken.Type.GLOB.equals(type)) {
					String name = "glob";
					SwaggerURIParameter tempParameter =
							new SwaggerURIParameter(name, type, null);

					if (SwaggerURIParameter.URI_PARAMETER_TYPE.GLOB.equals(tempParameter.getType())) {
						removeFromURIs(uris, "/");
						name = "glob";
					}

					appendToURIs(uris, "{" + name + "}");
					uriParameters.add(tempParameter);
				} else if (PathToken.Type.COMPOUND_PARAMETER.equals(type)) {
					Iterable<String> names = token.names();
					RoutePattern.ParameterModifier modifier = token.modifier();
					SwaggerURIParameter tempParameter = new SwaggerURIParameter(COMPOUND_PREFIX + compoundCounter++,
							names,
							type, token.modifier());
					String name = tempParameter.getName();
					if (RoutePattern.ParameterModifier.OPTIONAL.equals(modifier)) { //Create the fork as we are facing with an optional parameter compound
						appendToURIs(uris, "{" + name + "}", true);
					} else {
						appendToURIs(uris, "{" + name + "}");
					}
					uriParameters.add(tempParameter);
				} else {
					String name = token.toString();
					appendToURIs(uris, name);
				}
			}
		}

		return uriEntity;
	}

	/**
	 * Used by transformToOpenAPIUri(...) to append URI patterns
	 * @param uris
	 * @param toAppend
	 * @param fork
	 */
	private void appendToURIs(List<String> uris, String toAppend, Boolean fork) {
		if (uris == null || uris.size() < 1) {
			return;
		}

		List<String> pendingAdd = new ArrayList<>();
		for (int i = 0; i < uris.size(); i++) {
			String currentPattern = uris.get(i);
			String modifiedPattern = currentPattern + toAppend;

			if (fork == false) {
				uris.set(i, modifiedPattern);
			} else {
				pendingAdd.add(modifiedPattern);
			}
		}

		uris.addAll(pendingAdd);
	}

	/**
	 * Used by transformToOpenAPIUri(...) to append patterns to an URI
	 *
	 * @param uris
	 * @param toAppend
	 */
	private void appendToURIs(List<String> uris, String toAppend) {
		appendToURIs(uris, toAppend, false);
	}

	/**
	 * Used by transformToOpenAPIUri(...) to remove patterns from an URI
	 *
	 * @param uris
	 * @param toRemove
	 */
	private void removeFromURIs(List<String> uris, String toRemove) {
		if (uris == null || uris.size() < 1) {
			return;
		}

		for (int i = 0; i < uris.size(); i++) {
			String currentPattern = uris.get(i);

			if (currentPattern.length() > 1 && currentPattern.endsWith(toRemove)) {
				currentPattern = currentPattern.substring(0, currentPattern.length() - 1);
				uris.set(i, currentPattern);
			}
		}
	}

	/**
	 * Returns the Swagger "In" property
	 *
	 * @param param
	 * @param handler
	 * @return
	 */
	public String getOpenAPIIn(Parameter param, Handler handler) {
		String source = param.sourceType;
		String converted = source;
		if ("URI".equalsIgnoreCase(source)) {
			converted = "path";
		}
		if ("HEADER".equalsIgnoreCase(source)) {
			converted = "header";
		}
		return converted.toLowerCase();
	}

	/**
	 * Returns the Swagger "Type" property
	 * @param ordsType
	 * @return
	 */
	public String getOpenAPIType(String ordsType) {
		if (ordsType == null) {
			return null;
		}
		String converted = ordsType.toLowerCase(); //timestamp -> String
		if ("timestamp".equalsIgnoreCase(ordsType)) {
			converted = "string";
		} else if ("double" .equalsIgnoreCase(ordsType)) {
			converted = "number";
		} else if ("int".equalsIgnoreCase(ordsType)) {
			converted = "integer";
		} else if ("string".equalsIgnoreCase(ordsType)) {
			converted = "string";
		} else if ("boolean".equalsIgnoreCase(ordsType)) {
			converted = "boolean";
		} else {
			/*
				DTYPE_EXCLUDED_GEOMETRY
				CURSOR
				DTYPE_CLOB
				DTYPE_BLOB
			 */
			converted = "object";
		}

		return converted;
	}

	/**
	 * Writes a JSONWrite item only if it is not null or empty
	 * @param json
	 * @param property
	 * @param value
	 */
	public void includeIfExists(JSONWriter json, String property, String value) {
		if ((value == null) || "".equals(value)) {
			return;
		}
		json.property(property, value);
	}

	//PAYLOAD CLASS
	class Payload {
		String name;
		Handler handler;
		TreeSet<Parameter> parameters;

		public Payload(Handler handler, TreeSet<Parameter> parameters, String name) {
			this.handler = handler;
			this.parameters = parameters;
			this.name = name;
		}

		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			Payload o = (Payload) other;

			//verify all declared parameters match
			return this.parameters.equals(o.parameters);
		}

		@Override
		public int hashCode() {
			return this.parameters.hashCode();
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();

			if (this.parameters != null) {
				b.append("[\n");
				for (Parameter p : this.parameters) {
					b.append("  {");
					b.append(p.toString());
					b.append("}\n");
				}
				b.append(']');
			}

			return b.toString();
		}
	}

	private enum Methods {
		GET,
		POST,
		PUT,
		DELETE;
	}

	/**
	 * Routing applied on endpoints, including information such as status, overall record etc
	 */
	public class ObjectEndpoint {
		Methods method;
		String basePath;
		String pattern;
		Integer priority = 0;
		String status;
		String privilegeName;
		Integer itemsPerPage = 0;
		String preHook;
		Integer templateId = 0;
		String sourceType;
		String source;
	}
}
